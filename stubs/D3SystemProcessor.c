/*
 * Stand-in for the native D3SystemProcessor library: builds the system context that is uploaded
 * to PressureAPI.
 */
#include <stdlib.h>
#include "d3_system_context.h"

D3SystemContext *d3_create_system_context(void) {
    return calloc(1, sizeof(D3SystemContext));
}

void d3_destroy_system_context(D3SystemContext *ctx) {
    if (ctx) {
        free(ctx->sources);
        free(ctx->receivers);
        free(ctx);
    }
}

void d3_set_frequency(D3SystemContext *ctx, double hz) {
    ctx->frequency = hz;
}

void d3_add_source(D3SystemContext *ctx, double x, double y, double z, double amplitude) {
    ctx->sources = realloc(ctx->sources, (ctx->source_count + 1) * sizeof(D3Source));
    ctx->sources[ctx->source_count++] = (D3Source){x, y, z, amplitude};
}

void d3_add_receiver(D3SystemContext *ctx, double x, double y, double z) {
    ctx->receivers = realloc(ctx->receivers, (ctx->receiver_count + 1) * sizeof(D3Receiver));
    ctx->receivers[ctx->receiver_count++] = (D3Receiver){x, y, z};
}
