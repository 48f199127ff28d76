/*
 * audio.c - the mixer behind AudioPlayer.nativeProcess, the play modes (file preview, pattern, song)
 * and the song export to WAV / OGG Vorbis / FLAC.
 * Time runs in whole units: one beat = 60 * rate * TICKS units and one frame = tempo * TICKS units,
 * so every step (TICKS is divisible by any steps per beat) starts on an exact unit and nothing drifts.
 */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <unistd.h>
#include <sndfile.h>
#include "track.h"

#define MAX_VOICES 64
#define TICKS      720720LL      /* lcm of 2..16 */
#define CHUNK      256           /* frames mixed at a time */

typedef struct {
    const float *data;           /* bank sample or the preview file */
    long   frames;
    int    sample;               /* bank index, -1 = the preview file */
    double pos, inc;
    float  gl, gr;
} Voice;

typedef struct {
    int   mode;                  /* PLAY_* */
    int   pattern;               /* PLAY_PATTERN */
    int   order;                 /* PLAY_LIST position, -1 = start at the cursor */
    int   once, done;            /* export: stop at the end of the order list */
    long long pos, last;         /* units into the pattern loop / song position; pos at the last tick */
    int   step, changed;         /* step now playing (-1 none); set when the step moves */
    float *file;                 /* preview audio */
    int   nvoice;
    Voice voice[MAX_VOICES];     /* oldest first */
} Mixer;

static Mixer live = { .order = -1, .last = -1, .step = -1 };

static void mixer_start(Mixer *m, int mode)
{
    free(m->file);
    m->file = NULL;
    m->mode = mode;
    m->order = -1;
    m->pos = 0;
    m->last = -1;
    m->step = -1;
    m->nvoice = 0;
    m->changed = 1;
}

static void voice_add(Mixer *m, int sample, const float *data, long frames, double inc, float gl, float gr)
{
    Voice *v;
    if (m->nvoice == MAX_VOICES)
        memmove(m->voice, m->voice + 1, sizeof(Voice) * --m->nvoice);
    v = &m->voice[m->nvoice++];
    v->sample = sample;
    v->data = data;
    v->frames = frames;
    v->pos = 0;
    v->inc = inc;
    v->gl = gl;
    v->gr = gr;
}

/* every audible channel with a note at step k starts its sample */
static void trigger(Mixer *m, int p, Pattern *pat, int k)
{
    int c;
    if (m->mode == PLAY_LIST && !pattern_audible(p))
        return;
    for (c = 0; c < MAX_CHANNELS; c++) {
        Channel *ch = &pat->chan[c];
        Sample *s;
        if (!ch->note[k] || ch->sample < 0 || ch->sample >= g_track.sample_count || !channel_audible(pat, c))
            continue;
        s = &g_track.samples[ch->sample];
        if (s->data && s->frames > 0)
            voice_add(m, ch->sample, s->data, s->frames, pow(2.0, (ch->key[k] - BASE_KEY) / 12.0),
                      ch->volume * pat->volume / 10000.0f * fminf(1, 2 * (1 - ch->pan)),
                      ch->volume * pat->volume / 10000.0f * fminf(1, 2 * ch->pan));
    }
}

/* the i-th pattern of the segment (the pattern, or the song position), NULL if not in it */
static Pattern *seg_pattern(Mixer *m, int i)
{
    Pattern *pat = track_pattern(m->mode == PLAY_LIST ? i : m->pattern);
    return pat && (m->mode != PLAY_LIST || (m->order < MAX_ORDER && pat->order[m->order])) ? pat : NULL;
}

/* segment length in beats: the pattern's, or the longest at the position (empty: a 4 x 4 bar) */
static int seg_beats(Mixer *m)
{
    int i, n = m->mode == PLAY_LIST ? g_track.pattern_count : 1, beats = 0;
    Pattern *pat;
    for (i = 0; i < n; i++)
        if ((pat = seg_pattern(m, i)) && pat->beats > beats)
            beats = pat->beats;
    return m->mode == PLAY_LIST && !beats ? 4 : beats;
}

/* starts the steps due at m->pos; returns the units to the next step or segment end, -1 when idle */
static long long tick(Mixer *m)
{
    long long beat = 60LL * g_track.rate * TICKS, seg, next;
    int i, n, step = -1, order = m->order, len = 0;

    if (m->mode == PLAY_LIST) {
        if (!(len = order_length())) {
            m->done = m->once;
            m->order = -1;
            goto idle;
        }
        if (m->order < 0 || m->order >= MAX_ORDER)
            m->order = g_track.order_pos >= 0 && g_track.order_pos < MAX_ORDER ? g_track.order_pos : 0;
    } else if (m->mode != PLAY_PATTERN) {
        goto idle;
    }
    for (;;) {
        if (!(seg = seg_beats(m) * beat))
            goto idle;          /* no such pattern */
        if (m->pos < seg)
            break;
        m->pos -= seg;
        m->last -= seg;
        if (m->mode == PLAY_LIST && ++m->order >= len) {
            if ((m->done = m->once))
                return -1;
            m->order = 0;
        }
    }
    next = seg - m->pos;
    n = m->mode == PLAY_LIST ? g_track.pattern_count : 1;
    for (i = 0; i < n; i++) {
        Pattern *pat = seg_pattern(m, i);
        long long us, k;
        if (!pat)
            continue;
        us = beat / pat->steps;
        k = m->pos / us;
        if (k >= pattern_length(pat))
            continue;           /* done within this position */
        if (m->last < k * us)
            trigger(m, m->mode == PLAY_LIST ? i : m->pattern, pat, (int)k);
        if (k + 1 < pattern_length(pat) && (k + 1) * us - m->pos < next)
            next = (k + 1) * us - m->pos;
        if (step < 0)
            step = (int)k;
    }
    m->last = m->pos;
    m->changed |= step != m->step || order != m->order;
    m->step = step;
    return next;
idle:
    m->changed |= step != m->step || order != m->order;
    m->step = step;
    return -1;
}

/* adds the voices into out (n stereo frames), dropping those that ended or lost their sample */
static void mix_voices(Mixer *m, float *out, int n)
{
    int i, j, kept = 0;
    for (i = 0; i < m->nvoice; i++) {
        Voice *v = &m->voice[i];
        const float *d = v->data;
        int ok = v->sample < 0 ? d == m->file : v->sample < g_track.sample_count
                 && g_track.samples[v->sample].data == d && g_track.samples[v->sample].frames == v->frames;
        for (j = 0; ok && j < n; j++) {
            long k = (long)v->pos;
            float f = (float)(v->pos - k), l, r;
            if (k >= v->frames) {
                ok = 0;
                break;
            }
            l = d[2 * k];
            r = d[2 * k + 1];
            if (k + 1 < v->frames) {
                l += (d[2 * k + 2] - l) * f;
                r += (d[2 * k + 3] - r) * f;
            }
            out[2 * j] += l * v->gl;
            out[2 * j + 1] += r * v->gr;
            v->pos += v->inc;
        }
        if (ok)
            m->voice[kept++] = *v;
    }
    m->nvoice = kept;
}

/* renders up to n frames into out; fewer only when an export reached the song's end */
static long render(Mixer *m, short *out, long n)
{
    float buf[2 * CHUNK];
    long done = 0, i;
    while (done < n) {
        long long unit = g_track.tempo * TICKS, next = tick(m);
        long len = n - done < CHUNK ? n - done : CHUNK;
        if (m->done)
            break;
        if (next > 0 && (next + unit - 1) / unit < len)
            len = (long)((next + unit - 1) / unit);
        memset(buf, 0, sizeof(float) * 2 * len);
        mix_voices(m, buf, (int)len);
        if (next > 0)
            m->pos += len * unit;
        for (i = 0; i < 2 * len; i++) {
            float x = buf[i] * 32767;
            out[2 * done + i] = x > 32767 ? 32767 : x < -32768 ? -32768 : (short)lrintf(x);
        }
        done += len;
    }
    return done;
}

/* playback state for the grids */
static void publish(void)
{
    g_track.play_mode = live.mode;
    g_track.play_pattern = live.mode == PLAY_PATTERN ? live.pattern : -1;
    g_track.play_order = live.mode == PLAY_LIST ? live.order : -1;
    g_track.play_step = live.step;
}

void audio_reset(void)
{
    LOCK();
    mixer_start(&live, live.mode);
    publish();
    UNLOCK();
}

/* renders the song from position 0 to its end into a sound file; < 0 on failure */
static int export_song(const char *path, int format)
{
    static const int fmt[] = { 0, SF_FORMAT_WAV | SF_FORMAT_PCM_16, SF_FORMAT_OGG | SF_FORMAT_VORBIS,
                               SF_FORMAT_FLAC | SF_FORMAT_PCM_16 };
    short buf[2 * 4096];
    SF_INFO info;
    SNDFILE *sf;
    Mixer *m;
    long n;
    int r = 0, len;

    LOCK();
    len = order_length();
    memset(&info, 0, sizeof info);
    info.samplerate = g_track.rate;
    UNLOCK();
    info.channels = 2;
    if (format < 1 || format > 3 || !len || !(m = calloc(1, sizeof *m)))
        return -1;
    info.format = fmt[format];
    if (!(sf = sf_open(path, SFM_WRITE, &info))) {
        free(m);
        return -1;
    }
    mixer_start(m, PLAY_LIST);
    m->order = 0;
    m->once = 1;
    do {
        LOCK();                 /* per block, so the app goes on meanwhile; own mixer, own state */
        n = render(m, buf, 4096);
        UNLOCK();
        if (n > 0 && sf_writef_short(sf, buf, n) != n)
            r = -1;
    } while (n == 4096 && !r);
    if (sf_close(sf))
        r = -1;
    if (r)
        unlink(path);
    free(m);
    return r;
}

/* ---- JNI ---- */

JNIEXPORT jint JNICALL Java_com_norvavik_dalratix_AudioPlayer_nativeProcess(JNIEnv *env, jobject self,
                                                                          jshortArray buffer)
{
    short out[2 * CHUNK];
    jsize frames = buffer ? (*env)->GetArrayLength(env, buffer) / 2 : 0, done = 0;
    LOCK();
    while (done < frames) {
        jsize n = frames - done < CHUNK ? frames - done : CHUNK;
        render(&live, out, n);
        (*env)->SetShortArrayRegion(env, buffer, 2 * done, 2 * n, out);
        done += n;
    }
    publish();
    UNLOCK();
    return 2 * frames;
}

JNI(void, playPattern)(JNIEnv *env, jobject self, jint p)
{
    LOCK();
    mixer_start(&live, PLAY_PATTERN);
    live.pattern = p;
    publish();
    UNLOCK();
}

JNI(jint, getPlayMode)(JNIEnv *env, jobject self)
{
    jint r;
    LOCK();
    r = g_track.play_mode;
    UNLOCK();
    return r;
}

JNI(void, playFile)(JNIEnv *env, jobject self, jstring jpath)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    float *data = NULL;
    long frames = 0;
    int rate, ok;
    LOCK();
    rate = g_track.rate;
    UNLOCK();
    ok = path && !decode_file(path, rate, &data, &frames);  /* outside the lock: playback goes on */
    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    LOCK();
    mixer_start(&live, PLAY_FILE);
    if (ok) {
        live.file = data;
        voice_add(&live, -1, data, frames, 1, 1, 1);
    }
    publish();
    UNLOCK();
}

JNI(void, playList)(JNIEnv *env, jobject self)
{
    LOCK();
    mixer_start(&live, PLAY_LIST);
    publish();
    UNLOCK();
}

JNI(void, setOrderPos)(JNIEnv *env, jobject self, jint pos)
{
    LOCK();
    g_track.order_pos = pos < 0 ? 0 : pos < MAX_ORDER ? pos : MAX_ORDER - 1;
    if (live.mode == PLAY_LIST)
        mixer_start(&live, PLAY_LIST);
    publish();
    UNLOCK();
}

JNI(jboolean, isStepChanged)(JNIEnv *env, jobject self)
{
    jboolean r;
    LOCK();
    r = live.changed != 0;
    live.changed = 0;
    UNLOCK();
    return r;
}

JNI(jint, saveTrack)(JNIEnv *env, jobject self, jstring jpath, jint format)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    int r = -1;
    if (path) {
        r = format == 0 ? groove_save(path) : export_song(path, format);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }
    return r;
}
