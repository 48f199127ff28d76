/*
 * libloop: the track model shared by the engine's parts.
 * model.c  - the track (Track's editing natives), sample decoding, .groove files
 * audio.c  - the mixer (AudioPlayer.nativeProcess), playback modes, export
 * grid.c   - the step grids drawn for SongSequencer, PatternSequencer, PitchSequencer
 * Every access to g_track goes through g_lock (the audio, UI and load/save threads all call in).
 */
#ifndef LOOP_TRACK_H
#define LOOP_TRACK_H

#include <jni.h>
#include <pthread.h>

#define MAX_CHANNELS 16          /* channels of every pattern */
#define MAX_STEPS    256         /* 16 beats x 16 steps per beat */
#define MAX_ORDER    1024        /* song positions */
#define MIN_KEY      36
#define MAX_KEY      95
#define BASE_KEY     60          /* the sample's own pitch */

enum { STATE_NORMAL = 0, STATE_SOLO = 1, STATE_MUTE = 2 };
enum { PLAY_FILE = 0, PLAY_PATTERN = 1, PLAY_LIST = 2 };

typedef struct {
    char  *name;
    char  *path;
    float *data;                 /* interleaved stereo at the track rate */
    long   frames;
} Sample;

typedef struct {
    int   sample;                /* bank index, -1 none */
    int   volume;                /* 0..100 */
    float pan;                   /* 0..1, 0.5 centre */
    int   state;                 /* STATE_* */
    unsigned char note[MAX_STEPS];   /* 1 = on */
    unsigned char key[MAX_STEPS];    /* MIN_KEY..MAX_KEY */
} Channel;

typedef struct {
    char   *name;                /* "" by default */
    int     state;               /* STATE_* */
    int     volume;              /* 0..100 */
    int     beats;               /* 1..16 */
    int     steps;               /* steps per beat, 2..16 */
    Channel chan[MAX_CHANNELS];
    unsigned char order[MAX_ORDER];  /* 1 = switched on at that song position */
} Pattern;

typedef struct {
    int      rate;               /* track sample rate */
    int      tempo;              /* 20..400 BPM */
    Sample  *samples;
    int      sample_count;
    Pattern **patterns;
    int      pattern_count;
    int      order_pos;          /* song cursor */
    int      modified;
    /* playback, kept by audio.c, read by grid.c */
    int      play_mode;          /* PLAY_* */
    int      play_pattern;       /* pattern played in PLAY_PATTERN */
    int      play_order;         /* song position now playing (PLAY_LIST) */
    int      play_step;          /* step now playing, -1 none */
                                 /* PLAY_LIST: the step of the first pattern at play_order still in its steps */
} Track;

extern Track g_track;
extern pthread_mutex_t g_lock;   /* recursive */
#define LOCK()   pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* a native of com.norvavik.dalratix.Track */
#define JNI(type, name) JNIEXPORT type JNICALL Java_com_norvavik_dalratix_Track_##name

/* model.c */
Pattern *track_pattern(int p);                   /* NULL when out of range */
Channel *track_channel(int p, int c);            /* NULL when out of range */
int  pattern_length(const Pattern *pat);         /* beats x steps */
int  pattern_audible(int p);                     /* solo/mute among patterns */
int  channel_audible(const Pattern *pat, int c); /* solo/mute among channels */
int  order_length(void);                         /* last used position + 1 */
/* decodes a sound file to interleaved stereo float at rate; 0 on success */
int  decode_file(const char *path, int rate, float **data, long *frames);
int  groove_save(const char *path);              /* < 0 on failure */

/* audio.c */
void audio_reset(void);                          /* drops voices and playback state */

/* grid.c: nothing shared */

#endif
