/*
 * Stand-in for the native PressureAPI library, the GPU pressure field pipeline: it computes the
 * same field on the CPU and reports itself as a CPU adapter.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "d3_system_context.h"

#define SPEED_OF_SOUND 343.0 /* m/s */
#define REFERENCE_PRESSURE 20e-6 /* Pa */

typedef struct {
    int count;
    double *pressure;
    double *spl;
} PressureResults;

typedef struct {
    const char *name;
    const char *adapterTypeName;
    const char *backendTypeName;
    int vendorID;
    int deviceID;
} AdapterProperties;

typedef struct {
    const char *version;
    AdapterProperties *adapterProperties;
} Info;

static AdapterProperties adapter = {"PressureAPI CPU stand-in", "CPU", "Null", 0, 0};
static Info info = {"1.0.0-cpu-stand-in", &adapter};

static int initialized;
static int has_context;
static D3SystemContext context;
static char last_error[256];

static int fail(const char *message) {
    snprintf(last_error, sizeof last_error, "%s", message);
    return 1;
}

static void release_context(void) {
    free(context.sources);
    free(context.receivers);
    memset(&context, 0, sizeof context);
    has_context = 0;
}

int PressureAPI_Initialize(void) {
    initialized = 1;
    return 0;
}

void PressureAPI_Shutdown(void) {
    release_context();
    initialized = 0;
}

const char *PressureAPI_GetLastError(void) {
    return last_error;
}

const Info *PressureAPI_GetInfo(void) {
    return &info;
}

/* Copies ctx, since the caller destroys its own right after the call. */
int PressureAPI_SetD3SystemContext(const D3SystemContext *ctx) {
    if (!initialized) return fail("PressureAPI is not initialized");
    if (!ctx) return fail("System context is NULL");
    if (!(ctx->frequency > 0)) return fail("Frequency must be above 0 Hz");
    if (ctx->source_count == 0) return fail("System context has no source");
    if (ctx->receiver_count == 0) return fail("System context has no receiver");
    release_context();
    context = *ctx;
    context.sources = malloc(ctx->source_count * sizeof(D3Source));
    memcpy(context.sources, ctx->sources, ctx->source_count * sizeof(D3Source));
    context.receivers = malloc(ctx->receiver_count * sizeof(D3Receiver));
    memcpy(context.receivers, ctx->receivers, ctx->receiver_count * sizeof(D3Receiver));
    has_context = 1;
    return 0;
}

/* Sums the sources' complex pressures A / r * e^(-i k r) at each receiver. */
int PressureAPI_Compute(PressureResults *results) {
    if (!initialized) return fail("PressureAPI is not initialized");
    if (!has_context) return fail("No system context uploaded");
    double k = 2 * M_PI * context.frequency / SPEED_OF_SOUND;
    results->count = context.receiver_count;
    results->pressure = malloc(context.receiver_count * sizeof(double));
    results->spl = malloc(context.receiver_count * sizeof(double));
    for (int i = 0; i < context.receiver_count; i++) {
        D3Receiver rc = context.receivers[i];
        double re = 0, im = 0;
        for (int j = 0; j < context.source_count; j++) {
            D3Source s = context.sources[j];
            double r = sqrt((rc.x - s.x) * (rc.x - s.x) + (rc.y - s.y) * (rc.y - s.y)
                            + (rc.z - s.z) * (rc.z - s.z));
            re += s.amplitude / r * cos(k * r);
            im -= s.amplitude / r * sin(k * r);
        }
        results->pressure[i] = hypot(re, im);
        results->spl[i] = 20 * log10(results->pressure[i] / REFERENCE_PRESSURE);
    }
    return 0;
}

void PressureAPI_FreeResults(PressureResults *results) {
    free(results->pressure);
    free(results->spl);
    results->pressure = NULL;
    results->spl = NULL;
    results->count = 0;
}

int PressureAPI_CleanupPipeline(void) {
    release_context();
    return 0;
}
