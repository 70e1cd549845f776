/*
 * Stand-in: the native system context shared by the CPU stand-ins for D3SystemProcessor and
 * PressureAPI.
 */
#ifndef D3_SYSTEM_CONTEXT_H
#define D3_SYSTEM_CONTEXT_H

typedef struct {
    double x, y, z;
    double amplitude; /* RMS pressure in Pa at 1 m */
} D3Source;

typedef struct {
    double x, y, z;
} D3Receiver;

typedef struct {
    double frequency; /* Hz */
    D3Source *sources;
    int source_count;
    D3Receiver *receivers;
    int receiver_count;
} D3SystemContext;

#endif
