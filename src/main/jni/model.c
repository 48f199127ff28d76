/*
 * model.c - the track behind com.norvavik.dalratix.Track: sample bank, patterns, notes, song order,
 * sample decoding and the .groove file (save and load).
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <unistd.h>
#include <sndfile.h>
#include <libresample.h>
#include "track.h"

Track g_track = { .rate = 44100, .tempo = 120, .play_step = -1 };
pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

enum { CLIP_NONE, CLIP_CHANNEL, CLIP_PATTERN };

/* one clipboard: a channel, or a pattern's channels and measure */
static struct {
    int kind;
    int beats, steps;
    Channel chan[MAX_CHANNELS];
} clip;

/* ---- shared helpers ---- */

Pattern *track_pattern(int p)
{
    return p >= 0 && p < g_track.pattern_count ? g_track.patterns[p] : NULL;
}

int pattern_length(const Pattern *pat)
{
    return pat->beats * pat->steps;
}

int pattern_audible(int p)
{
    Pattern *pat = track_pattern(p);
    int i, solo = 0;
    if (!pat || pat->state == STATE_MUTE)
        return 0;
    for (i = 0; i < g_track.pattern_count; i++)
        solo |= g_track.patterns[i]->state == STATE_SOLO;
    return !solo || pat->state == STATE_SOLO;
}

int channel_audible(const Pattern *pat, int c)
{
    int i, solo = 0;
    if (c < 0 || c >= MAX_CHANNELS || pat->chan[c].state == STATE_MUTE)
        return 0;
    for (i = 0; i < MAX_CHANNELS; i++)
        solo |= pat->chan[i].state == STATE_SOLO;
    return !solo || pat->chan[c].state == STATE_SOLO;
}

static int pattern_order_length(const Pattern *pat)
{
    int n = MAX_ORDER;
    while (n > 0 && !pat->order[n - 1])
        n--;
    return n;
}

int order_length(void)
{
    int i, n, len = 0;
    for (i = 0; i < g_track.pattern_count; i++)
        if ((n = pattern_order_length(g_track.patterns[i])) > len)
            len = n;
    return len;
}

/* resamples one mono buffer by factor f; returns the frames written to out (room for cap) */
static long resample_mono(float *in, long frames, double f, float *out, long cap)
{
    void *h = resample_open(1, f, f);
    long pos = 0, n = 0;
    if (!h)
        return -1;
    for (;;) {
        int used = 0, block = frames - pos > 65536 ? 65536 : (int)(frames - pos);
        int last = pos + block >= frames;
        int o = resample_process(h, f, in + pos, block, last, &used, out + n, (int)(cap - n));
        if (o < 0) {
            n = -1;
            break;
        }
        pos += used;
        n += o;
        if (last && o == 0)
            break;
    }
    resample_close(h);
    return n;
}

int decode_file(const char *path, int rate, float **data, long *frames)
{
    SF_INFO info;
    SNDFILE *sf;
    float *raw, *side[2] = { NULL, NULL }, *out = NULL;
    long n, i, len;
    int c, ch;

    memset(&info, 0, sizeof info);
    if (!(sf = sf_open(path, SFM_READ, &info)))
        return -1;
    ch = info.channels;
    n = (long)info.frames;
    raw = ch > 0 && n > 0 ? malloc(sizeof(float) * n * ch) : NULL;
    if (raw)
        n = (long)sf_readf_float(sf, raw, n);
    sf_close(sf);
    if (!raw || n <= 0) {
        free(raw);
        return -1;
    }
    /* split into left/right: mono goes to both, beyond two channels only the first two */
    len = n;
    for (c = 0; c < 2; c++) {
        int src = ch > 1 ? c : 0;
        if (!(side[c] = malloc(sizeof(float) * n)))
            goto fail;
        for (i = 0; i < n; i++)
            side[c][i] = raw[i * ch + src];
    }
    if (info.samplerate != rate && info.samplerate > 0) {
        double f = (double)rate / info.samplerate;
        long cap = (long)(n * f) + 64;
        for (c = 0; c < 2; c++) {
            float *r = malloc(sizeof(float) * cap);
            long got = r ? resample_mono(side[c], n, f, r, cap) : -1;
            free(side[c]);
            side[c] = r;
            if (got < 0)
                goto fail;
            len = c ? (got < len ? got : len) : got;
        }
    }
    if (len <= 0 || !(out = malloc(sizeof(float) * 2 * len)))
        goto fail;
    for (i = 0; i < len; i++) {
        out[2 * i] = side[0][i];
        out[2 * i + 1] = side[1][i];
    }
    free(raw);
    free(side[0]);
    free(side[1]);
    *data = out;
    *frames = len;
    return 0;
fail:
    free(raw);
    free(side[0]);
    free(side[1]);
    return -1;
}

/* ---- track state ---- */

static void channel_init(Channel *ch)
{
    ch->sample = -1;
    ch->volume = 100;
    ch->pan = 0.5f;
    ch->state = STATE_NORMAL;
    memset(ch->note, 0, MAX_STEPS);
    memset(ch->key, BASE_KEY, MAX_STEPS);
}

static Pattern *pattern_new(void)
{
    Pattern *pat = calloc(1, sizeof *pat);
    int c;
    if (!pat || !(pat->name = strdup(""))) {
        free(pat);
        return NULL;
    }
    pat->volume = 100;
    pat->beats = pat->steps = 4;
    for (c = 0; c < MAX_CHANNELS; c++)
        channel_init(&pat->chan[c]);
    return pat;
}

static void pattern_free(Pattern *pat)
{
    if (pat) {
        free(pat->name);
        free(pat);
    }
}

static void sample_free(Sample *s)
{
    free(s->name);
    free(s->path);
    free(s->data);
}

static void free_all(Sample *samples, int ns, Pattern **patterns, int np)
{
    int i;
    for (i = 0; i < ns; i++)
        sample_free(&samples[i]);
    free(samples);
    for (i = 0; i < np; i++)
        pattern_free(patterns[i]);
    free(patterns);
}

/* inserts pat at index p; 0 on success */
static int pattern_insert(Pattern *pat, int p)
{
    Pattern **a = realloc(g_track.patterns, sizeof *a * (g_track.pattern_count + 1));
    if (!a)
        return -1;
    g_track.patterns = a;
    memmove(a + p + 1, a + p, sizeof *a * (g_track.pattern_count - p));
    a[p] = pat;
    g_track.pattern_count++;
    g_track.modified = 1;
    return 0;
}

Channel *track_channel(int p, int c)
{
    Pattern *pat = track_pattern(p);
    return pat && c >= 0 && c < MAX_CHANNELS ? &pat->chan[c] : NULL;
}

static void rotate(unsigned char *a, int len, int n)
{
    unsigned char tmp[MAX_STEPS];
    int i;
    for (i = 0; i < len; i++)
        tmp[(i + n) % len] = a[i];
    memcpy(a, tmp, len);
}

/* ---- .groove file: little-endian, "GROOVE" + version, tempo, patterns, bank with file bytes ---- */

static const char MAGIC[8] = { 'G', 'R', 'O', 'O', 'V', 'E', 0, 1 };

static void put32(FILE *f, uint32_t v)
{
    unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
    fwrite(b, 1, 4, f);
}

static void put_bytes(FILE *f, const void *p, uint32_t n)
{
    put32(f, n);
    fwrite(p, 1, n, f);
}

/* reads a whole file; NULL on failure */
static unsigned char *read_file(const char *path, long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    long n;
    if (!f)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
            && (buf = malloc(n ? n : 1)) && fread(buf, 1, n, f) == (size_t)n) {
        *size = n;
    } else {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

int groove_save(const char *path)
{
    FILE *f;
    int i, c, ok;

    LOCK();
    if (!(f = fopen(path, "wb"))) {
        UNLOCK();
        return -1;
    }
    fwrite(MAGIC, 1, sizeof MAGIC, f);
    put32(f, g_track.tempo);
    put32(f, g_track.pattern_count);
    for (i = 0; i < g_track.pattern_count; i++) {
        Pattern *pat = g_track.patterns[i];
        put_bytes(f, pat->name, strlen(pat->name));
        put32(f, pat->state);
        put32(f, pat->volume);
        put32(f, pat->beats);
        put32(f, pat->steps);
        for (c = 0; c < MAX_CHANNELS; c++) {
            Channel *ch = &pat->chan[c];
            uint32_t pan;
            memcpy(&pan, &ch->pan, 4);
            put32(f, ch->sample);
            put32(f, ch->volume);
            put32(f, pan);
            put32(f, ch->state);
            fwrite(ch->note, 1, MAX_STEPS, f);
            fwrite(ch->key, 1, MAX_STEPS, f);
        }
        put_bytes(f, pat->order, pattern_order_length(pat));
    }
    put32(f, g_track.sample_count);
    ok = 1;
    for (i = 0; i < g_track.sample_count && ok; i++) {
        long size = 0;
        unsigned char *bytes = read_file(g_track.samples[i].path, &size);
        ok = bytes != NULL;
        if (ok) {
            put_bytes(f, g_track.samples[i].name, strlen(g_track.samples[i].name));
            put_bytes(f, bytes, size);
        }
        free(bytes);
    }
    ok = !ferror(f) & (fclose(f) == 0) & ok;
    if (ok)
        g_track.modified = 0;
    UNLOCK();
    return ok ? 0 : -1;
}

/* bounds-checked reader over a file in memory */
typedef struct {
    const unsigned char *p, *end;
    int bad;
} Reader;

static const unsigned char *get(Reader *r, uint32_t n)
{
    const unsigned char *p = r->p;
    if (r->bad || (uint32_t)(r->end - r->p) < n) {
        r->bad = 1;
        return NULL;
    }
    r->p += n;
    return p;
}

static uint32_t get32(Reader *r)
{
    const unsigned char *b = get(r, 4);
    return b ? b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24 : 0;
}

/* a length-prefixed block; *n gets its length */
static const unsigned char *get_bytes(Reader *r, uint32_t *n)
{
    *n = get32(r);
    return get(r, *n);
}

static char *get_string(Reader *r)
{
    uint32_t n;
    const unsigned char *p = get_bytes(r, &n);
    return p ? strndup((const char *)p, n) : NULL;
}

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

/* parses the file and decodes its samples into a new bank and pattern list; 0 on success */
static int groove_load(const char *path, const char *cache, int rate, int *tempo,
                       Sample **bank, int *ns, Pattern ***patterns, int *np)
{
    long size = 0;
    unsigned char *buf = read_file(path, &size);
    Reader r = { buf, buf + size, 0 };
    Sample *s = NULL;
    Pattern **pp = NULL;
    uint32_t i, n, count = 0, scount = 0;
    const unsigned char *m;
    int c, k, err = -1;

    if (!buf)
        return -1;
    m = get(&r, sizeof MAGIC);
    if (!m || memcmp(m, MAGIC, sizeof MAGIC))
        goto done;
    *tempo = clampi((int)get32(&r), 20, 400);
    count = get32(&r);
    if (r.bad || count > (uint32_t)size || !(pp = calloc(count ? count : 1, sizeof *pp)))
        goto done;
    for (i = 0; i < count; i++) {
        Pattern *pat = pp[i] = pattern_new();
        if (!pat)
            goto done;
        free(pat->name);
        pat->name = get_string(&r);
        pat->state = clampi((int)get32(&r), STATE_NORMAL, STATE_MUTE);
        pat->volume = clampi((int)get32(&r), 0, 100);
        pat->beats = clampi((int)get32(&r), 1, 16);
        pat->steps = clampi((int)get32(&r), 2, 16);
        for (c = 0; c < MAX_CHANNELS; c++) {
            Channel *ch = &pat->chan[c];
            uint32_t pan;
            const unsigned char *p;
            ch->sample = (int)get32(&r);
            ch->volume = clampi((int)get32(&r), 0, 100);
            pan = get32(&r);
            memcpy(&ch->pan, &pan, 4);
            if (!(ch->pan >= 0 && ch->pan <= 1))
                ch->pan = 0.5f;
            ch->state = clampi((int)get32(&r), STATE_NORMAL, STATE_MUTE);
            if ((p = get(&r, MAX_STEPS)))
                memcpy(ch->note, p, MAX_STEPS);
            if ((p = get(&r, MAX_STEPS)))
                memcpy(ch->key, p, MAX_STEPS);
            for (k = 0; k < MAX_STEPS; k++)
                ch->key[k] = clampi(ch->key[k], MIN_KEY, MAX_KEY);
        }
        m = get_bytes(&r, &n);
        if (!pat->name || !m || n > MAX_ORDER)
            goto done;
        memcpy(pat->order, m, n);
    }
    scount = get32(&r);
    if (r.bad || scount > (uint32_t)size || !(s = calloc(scount ? scount : 1, sizeof *s)))
        goto done;
    for (i = 0; i < scount; i++) {
        char *base, *name = get_string(&r), *file;
        FILE *f;
        int tries = 0;
        s[i].name = name;
        m = get_bytes(&r, &n);
        if (!name || !m)
            goto done;
        /* cache file named after the sample, numbered when the name is taken */
        base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name;
        if (asprintf(&file, "%s%s", cache, base) < 0)
            goto done;
        while (access(file, F_OK) == 0) {
            free(file);
            if (asprintf(&file, "%s%d-%s", cache, ++tries, base) < 0)
                goto done;
        }
        s[i].path = file;
        if (!(f = fopen(file, "wb")))
            goto done;
        k = fwrite(m, 1, n, f) == n;
        if ((fclose(f) != 0) | !k || decode_file(file, rate, &s[i].data, &s[i].frames))
            goto done;
    }
    /* sample ids out of the bank become "none" */
    for (i = 0; i < count; i++)
        for (c = 0; c < MAX_CHANNELS; c++)
            if (pp[i]->chan[c].sample < -1 || pp[i]->chan[c].sample >= (int)scount)
                pp[i]->chan[c].sample = -1;
    err = 0;
done:
    free(buf);
    if (err) {
        free_all(s, s ? scount : 0, pp, pp ? count : 0);
        return -1;
    }
    *bank = s;
    *ns = scount;
    *patterns = pp;
    *np = count;
    return 0;
}

/* ---- JNI: Track ---- */

static char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring newstr(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

JNI(void, release)(JNIEnv *env, jobject self)
{
    LOCK();
    audio_reset();
    free_all(g_track.samples, g_track.sample_count, g_track.patterns, g_track.pattern_count);
    g_track.samples = NULL;
    g_track.patterns = NULL;
    g_track.sample_count = g_track.pattern_count = 0;
    g_track.order_pos = 0;
    g_track.modified = 0;
    clip.kind = CLIP_NONE;
    UNLOCK();
}

JNI(jboolean, isSampleSupported)(JNIEnv *env, jobject self, jstring path)
{
    char *p = jstr(env, path);
    SF_INFO info;
    SNDFILE *sf;
    memset(&info, 0, sizeof info);
    sf = p ? sf_open(p, SFM_READ, &info) : NULL;  /* touches no track state: no lock */
    if (sf)
        sf_close(sf);
    free(p);
    return sf != NULL;
}

JNI(jstring, getSampleName)(JNIEnv *env, jobject self, jint i)
{
    jstring r;
    LOCK();
    r = newstr(env, i >= 0 && i < g_track.sample_count ? g_track.samples[i].name : "");
    UNLOCK();
    return r;
}

JNI(jstring, getSamplePath)(JNIEnv *env, jobject self, jint i)
{
    jstring r;
    LOCK();
    r = newstr(env, i >= 0 && i < g_track.sample_count ? g_track.samples[i].path : "");
    UNLOCK();
    return r;
}

JNI(jint, getSampleCount)(JNIEnv *env, jobject self)
{
    jint n;
    LOCK();
    n = g_track.sample_count;
    UNLOCK();
    return n;
}

JNI(jint, addSample)(JNIEnv *env, jobject self, jstring jpath, jstring jname, jint pos)
{
    Sample s = { jstr(env, jname), jstr(env, jpath), NULL, 0 };
    int r = -1, rate, ok;
    LOCK();
    rate = g_track.rate;
    UNLOCK();
    /* decoded outside the lock, like loadTrack, so playback goes on meanwhile */
    ok = s.name && s.path && !decode_file(s.path, rate, &s.data, &s.frames);
    LOCK();
    if (ok) {
        if (pos >= 0 && pos < g_track.sample_count) {
            sample_free(&g_track.samples[pos]);
            g_track.samples[pos] = s;
            r = pos;
        } else if (pos == -1) {
            Sample *a = realloc(g_track.samples, sizeof *a * (g_track.sample_count + 1));
            if (a) {
                g_track.samples = a;
                r = g_track.sample_count++;
                a[r] = s;
            }
        }
    }
    if (r < 0)
        sample_free(&s);
    else
        g_track.modified = 1;
    UNLOCK();
    return r;
}

JNI(void, deleteSample)(JNIEnv *env, jobject self, jint id)
{
    int p, c;
    LOCK();
    if (id >= 0 && id < g_track.sample_count) {
        sample_free(&g_track.samples[id]);
        memmove(g_track.samples + id, g_track.samples + id + 1,
                sizeof(Sample) * (g_track.sample_count - id - 1));
        g_track.sample_count--;
        for (p = 0; p < g_track.pattern_count; p++)
            for (c = 0; c < MAX_CHANNELS; c++) {
                Channel *ch = &g_track.patterns[p]->chan[c];
                if (ch->sample == id)
                    ch->sample = -1;
                else if (ch->sample > id)
                    ch->sample--;
            }
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setChannelSampleId)(JNIEnv *env, jobject self, jint p, jint c, jint id)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c)) && id >= -1 && id < g_track.sample_count) {
        ch->sample = id;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, copy)(JNIEnv *env, jobject self, jint p, jint c)
{
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p)) && c == -1) {
        clip.kind = CLIP_PATTERN;
        clip.beats = pat->beats;
        clip.steps = pat->steps;
        memcpy(clip.chan, pat->chan, sizeof clip.chan);
    } else if (pat && c >= 0 && c < MAX_CHANNELS) {
        clip.kind = CLIP_CHANNEL;
        clip.chan[0] = pat->chan[c];
    }
    UNLOCK();
}

JNI(void, paste)(JNIEnv *env, jobject self, jint p, jint c)
{
    Pattern *pat;
    int i;
    LOCK();
    if ((pat = track_pattern(p)) && c == -1 && clip.kind == CLIP_PATTERN) {
        pat->beats = clip.beats;
        pat->steps = clip.steps;
        memcpy(pat->chan, clip.chan, sizeof clip.chan);
        g_track.modified = 1;
    } else if (pat && c >= 0 && c < MAX_CHANNELS && clip.kind == CLIP_CHANNEL) {
        pat->chan[c] = clip.chan[0];
        g_track.modified = 1;
    }
    /* the bank may have changed since the copy */
    for (i = 0; pat && i < MAX_CHANNELS; i++)
        if (pat->chan[i].sample >= g_track.sample_count)
            pat->chan[i].sample = -1;
    UNLOCK();
}

JNI(jint, createPattern)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    int r = -1;
    LOCK();
    if ((pat = pattern_new())) {
        if (pattern_insert(pat, g_track.pattern_count) == 0)
            r = g_track.pattern_count - 1;
        else
            pattern_free(pat);
    }
    UNLOCK();
    return r;
}

JNI(void, clonePattern)(JNIEnv *env, jobject self, jint p)
{
    Pattern *src, *pat;
    LOCK();
    if ((src = track_pattern(p)) && (pat = malloc(sizeof *pat))) {
        *pat = *src;
        memset(pat->order, 0, MAX_ORDER);
        if (!(pat->name = strdup(src->name)) || pattern_insert(pat, p + 1))
            pattern_free(pat);
    }
    UNLOCK();
}

JNI(void, removePattern)(JNIEnv *env, jobject self, jint p)
{
    LOCK();
    if (track_pattern(p)) {
        pattern_free(g_track.patterns[p]);
        memmove(g_track.patterns + p, g_track.patterns + p + 1,
                sizeof(Pattern *) * (g_track.pattern_count - p - 1));
        g_track.pattern_count--;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jint, getPatternState)(JNIEnv *env, jobject self, jint p)
{
    Pattern *pat;
    int r;
    LOCK();
    r = (pat = track_pattern(p)) ? pat->state : 0;
    UNLOCK();
    return r;
}

JNI(void, setPatternState)(JNIEnv *env, jobject self, jint p, jint state)
{
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p)) && state >= STATE_NORMAL && state <= STATE_MUTE) {
        pat->state = state;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, movePattern)(JNIEnv *env, jobject self, jint p, jint dir)
{
    int q = p + dir;
    LOCK();
    if (track_pattern(p) && track_pattern(q)) {
        Pattern *t = g_track.patterns[p];
        g_track.patterns[p] = g_track.patterns[q];
        g_track.patterns[q] = t;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jstring, getPatternName)(JNIEnv *env, jobject self, jint p)
{
    Pattern *pat;
    jstring r;
    LOCK();
    r = newstr(env, (pat = track_pattern(p)) ? pat->name : "");
    UNLOCK();
    return r;
}

JNI(void, setPatternName)(JNIEnv *env, jobject self, jint p, jstring name)
{
    char *s = jstr(env, name);
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p)) && s) {
        free(pat->name);
        pat->name = s;
        s = NULL;
        g_track.modified = 1;
    }
    UNLOCK();
    free(s);
}

JNI(void, setPatternVolume)(JNIEnv *env, jobject self, jint p, jint volume)
{
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p))) {
        pat->volume = clampi(volume, 0, 100);
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, getPatternMeasure)(JNIEnv *env, jobject self, jint p, jintArray measure)
{
    Pattern *pat;
    jint m[2];
    int ok;
    LOCK();
    if ((ok = (pat = track_pattern(p)) != NULL)) {
        m[0] = pat->beats;
        m[1] = pat->steps;
    }
    UNLOCK();
    if (ok && measure && (*env)->GetArrayLength(env, measure) >= 2)
        (*env)->SetIntArrayRegion(env, measure, 0, 2, m);
}

JNI(void, setPatternMeasure)(JNIEnv *env, jobject self, jint p, jint beats, jint steps)
{
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p)) && beats > 0 && steps > 0 && beats * steps <= MAX_STEPS) {
        pat->beats = beats;
        pat->steps = steps;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jint, getChannelState)(JNIEnv *env, jobject self, jint p, jint c)
{
    Channel *ch;
    int r;
    LOCK();
    r = (ch = track_channel(p, c)) ? ch->state : 0;
    UNLOCK();
    return r;
}

JNI(void, setChannelVolume)(JNIEnv *env, jobject self, jint p, jint c, jint volume)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c))) {
        ch->volume = clampi(volume, 0, 100);
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setChannelPan)(JNIEnv *env, jobject self, jint p, jint c, jfloat pan)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c))) {
        ch->pan = pan < 0 ? 0 : pan > 1 ? 1 : pan;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setChannelState)(JNIEnv *env, jobject self, jint p, jint c, jint state)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c)) && state >= STATE_NORMAL && state <= STATE_MUTE) {
        ch->state = state;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setTempo)(JNIEnv *env, jobject self, jint tempo)
{
    LOCK();
    tempo = clampi(tempo, 20, 400);
    if (tempo != g_track.tempo) {
        g_track.tempo = tempo;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jint, getTempo)(JNIEnv *env, jobject self)
{
    jint t;
    LOCK();
    t = g_track.tempo;
    UNLOCK();
    return t;
}

JNI(jint, getMaxOrder)(JNIEnv *env, jobject self)
{
    jint n;
    LOCK();
    n = order_length();
    UNLOCK();
    return n;
}

JNI(void, setOrder)(JNIEnv *env, jobject self, jint p, jint pos, jboolean on)
{
    Pattern *pat;
    LOCK();
    if ((pat = track_pattern(p)) && pos >= 0 && pos < MAX_ORDER) {
        pat->order[pos] = on != 0;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jboolean, getOrder)(JNIEnv *env, jobject self, jint p, jint pos)
{
    Pattern *pat;
    jboolean r;
    LOCK();
    r = (pat = track_pattern(p)) && pos >= 0 && pos < MAX_ORDER && pat->order[pos];
    UNLOCK();
    return r;
}

JNI(void, clear)(JNIEnv *env, jobject self, jint p, jint c)
{
    Pattern *pat;
    int i;
    LOCK();
    if ((pat = track_pattern(p)) && c >= -1 && c < MAX_CHANNELS) {
        for (i = 0; i < MAX_CHANNELS; i++)
            if (c == -1 || c == i) {
                memset(pat->chan[i].note, 0, MAX_STEPS);
                memset(pat->chan[i].key, BASE_KEY, MAX_STEPS);
            }
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setPitch)(JNIEnv *env, jobject self, jint p, jint c, jint step, jint key)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c)) && step >= 0 && step < MAX_STEPS && key >= MIN_KEY && key <= MAX_KEY) {
        ch->note[step] = 1;
        ch->key[step] = key;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, setNote)(JNIEnv *env, jobject self, jint p, jint c, jint step, jboolean on)
{
    Channel *ch;
    LOCK();
    if ((ch = track_channel(p, c)) && step >= 0 && step < MAX_STEPS) {
        ch->note[step] = on != 0;
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(void, shift)(JNIEnv *env, jobject self, jint p, jint c, jint n)
{
    Pattern *pat;
    int i, len;
    LOCK();
    if ((pat = track_pattern(p)) && c >= -1 && c < MAX_CHANNELS) {
        len = pattern_length(pat);
        n = ((n % len) + len) % len;
        for (i = 0; i < MAX_CHANNELS; i++)
            if (c == -1 || c == i) {
                rotate(pat->chan[i].note, len, n);
                rotate(pat->chan[i].key, len, n);
            }
        g_track.modified = 1;
    }
    UNLOCK();
}

JNI(jboolean, getNote)(JNIEnv *env, jobject self, jint p, jint c, jint step)
{
    Channel *ch;
    jboolean r;
    LOCK();
    r = (ch = track_channel(p, c)) && step >= 0 && step < MAX_STEPS && ch->note[step];
    UNLOCK();
    return r;
}

JNI(jint, loadTrack)(JNIEnv *env, jobject self, jstring jpath, jstring jcache)
{
    char *path = jstr(env, jpath), *cache = jstr(env, jcache);
    Sample *bank;
    Pattern **patterns;
    int rate, tempo, ns, np, r = -1;

    LOCK();
    rate = g_track.rate;
    UNLOCK();
    if (path && cache && !groove_load(path, cache, rate, &tempo, &bank, &ns, &patterns, &np)) {
        LOCK();
        audio_reset();
        free_all(g_track.samples, g_track.sample_count, g_track.patterns, g_track.pattern_count);
        g_track.samples = bank;
        g_track.sample_count = ns;
        g_track.patterns = patterns;
        g_track.pattern_count = np;
        g_track.tempo = tempo;
        g_track.order_pos = 0;
        g_track.modified = 0;
        UNLOCK();
        r = 0;
    }
    free(path);
    free(cache);
    return r;
}

JNI(void, setSampleRate)(JNIEnv *env, jobject self, jint rate)
{
    LOCK();
    if (rate > 0)
        g_track.rate = rate;
    UNLOCK();
}

JNI(void, createNewTrack)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    LOCK();
    audio_reset();
    free_all(g_track.samples, g_track.sample_count, g_track.patterns, g_track.pattern_count);
    g_track.samples = NULL;
    g_track.sample_count = 0;
    g_track.patterns = NULL;
    g_track.pattern_count = 0;
    if ((pat = pattern_new())) {
        pat->order[0] = 1;
        if (pattern_insert(pat, 0))
            pattern_free(pat);
    }
    g_track.order_pos = 0;
    g_track.modified = 0;
    UNLOCK();
}

JNI(jboolean, isModified)(JNIEnv *env, jobject self)
{
    jboolean r;
    LOCK();
    r = g_track.modified != 0;
    UNLOCK();
    return r;
}
