/*
 * grid.c: the step grids of ui/SongSequencer, ui/PatternSequencer and ui/PitchSequencer,
 * drawn into the view's Bitmap through Bitmap.setPixels. Geometry is the Java side's (prepare):
 * step s at x = cw + s*sw - xoff; row c at y = c*ch - yoff (pitch: keys from the bottom);
 * the footer below h - fh.
 */
#include <stdlib.h>
#include "track.h"

#define COL_SET      ((jint)0xFF33B5E5)  /* PaintManager.DEFAULT_COLOR */
#define COL_UNSET    ((jint)0xFFD2CFCF)  /* PaintManager.BKGROUND_COLOR */
#define COL_BORDER   ((jint)0xFF555555)  /* PaintManager.BORDER_COLOR */
#define COL_UNSET2   ((jint)0xFFB4B1B1)  /* unset cell in odd beat groups */
#define COL_BEAT     ((jint)0xFF222222)  /* line at each beat start */
#define COL_NONE     ((jint)0xFF2E2E2E)  /* no such row or step */
#define COL_FOOTER   ((jint)0xFF232323)
#define COL_PLAY     ((jint)0xFFF0DC82)  /* unset cell of the step now playing */
#define COL_PLAY_SET ((jint)0xFF8FDBF7)  /* set cell of the step now playing */
#define COL_CURSOR   ((jint)0xFFFF8800)  /* song cursor */
#define COL_WHITE    ((jint)0xFFFFFFFF)
#define COL_BLACK    ((jint)0xFF1A1A1A)
#define LINE         2                   /* width of the beat and cursor lines */

enum { SONG, PATTERN, PITCH };

typedef struct {
    int kind;
    int cw, ch, sw, fh;     /* channel column width, row height, step width, footer height */
    int pattern, channel;   /* PATTERN, PITCH */
    int height;             /* PITCH: view height, for getNotesPerPage */
} Screen;

static Screen song = { .kind = SONG }, patt = { .kind = PATTERN }, pitch = { .kind = PITCH };

static int fdiv(int a, int b) { return a >= 0 ? a / b : -((-a + b - 1) / b); }

static void set_geom(Screen *s, int cw, int ch, int sw, int fh)
{
    s->cw = cw; s->ch = ch; s->sw = sw; s->fh = fh;
}

static int is_black(int key)
{
    int k = key % 12;
    return k == 1 || k == 3 || k == 6 || k == 8 || k == 10;
}

/* -1 no such cell, 0 unset, 1 set; row is a pattern (SONG), a channel (PATTERN) or a key (PITCH) */
static int cell(const Screen *s, const Pattern *pat, int row, int step)
{
    const Channel *c;
    if (step < 0)
        return -1;
    switch (s->kind) {
    case SONG:
        pat = track_pattern(row);
        return pat && step < MAX_ORDER ? pat->order[step] != 0 : -1;
    case PATTERN:
        if (!pat || row < 0 || row >= MAX_CHANNELS || step >= pattern_length(pat))
            return -1;
        return pat->chan[row].note[step] != 0;
    default:
        if (!pat || s->channel < 0 || s->channel >= MAX_CHANNELS || row < MIN_KEY || row > MAX_KEY
                || step >= pattern_length(pat))
            return -1;
        c = &pat->chan[s->channel];
        return c->note[step] && c->key[step] == row;
    }
}

static jint cell_color(const Screen *s, int st, int step, int xin, int yin, int hl, int play, int cursor)
{
    if (cursor >= 0 && step == cursor && xin < LINE)
        return COL_CURSOR;
    if (st < 0)
        return COL_NONE;
    if (xin == s->sw - 1 || yin == s->ch - 1)
        return COL_BORDER;
    if (step % hl == 0 && xin < LINE)
        return COL_BEAT;
    if (st)
        return step == play ? COL_PLAY_SET : COL_SET;
    if (step == play)
        return COL_PLAY;
    return (step / hl) % 2 ? COL_UNSET2 : COL_UNSET;
}

/* fills px (w x h ARGB); call under g_lock */
static void fill(const Screen *s, jint *px, int w, int h, int xoff, int yoff)
{
    const Pattern *pat = s->kind == SONG ? NULL : track_pattern(s->pattern);
    int top = h - s->fh, s0 = fdiv(xoff, s->sw), nvis = w / s->sw + 2;
    int hl = 4, play = -1, cursor = -1, x, y, k, row, yin, last = -1;
    int *xs = malloc(sizeof(int) * 2 * w), *st = malloc(sizeof(int) * nvis);
    int *xi = xs + w;
    if (!xs || !st) {
        free(xs); free(st);
        return;
    }
    if (top < 0)
        top = 0;
    if (s->kind == SONG) {
        cursor = g_track.order_pos;
        if (g_track.play_mode == PLAY_LIST && g_track.play_step >= 0)
            play = g_track.play_order;
    } else if (pat) {
        hl = pat->steps > 0 ? pat->steps : 4;
        if (g_track.play_step >= 0 && ((g_track.play_mode == PLAY_PATTERN && g_track.play_pattern == s->pattern)
                || (g_track.play_mode == PLAY_LIST && g_track.play_order >= 0
                    && g_track.play_order < MAX_ORDER && pat->order[g_track.play_order])))
            play = g_track.play_step;
    }
    for (x = 0; x < w; x++) {           /* step (relative to s0) and position in it, per column */
        int v = x - s->cw + xoff, step = fdiv(v, s->sw);
        xs[x] = x < s->cw ? -1 : step - s0;
        xi[x] = v - step * s->sw;
    }
    for (y = 0; y < top; y++) {
        jint *line = px + (size_t)y * w;
        if (s->kind == PITCH) {         /* bottom row: key MIN_KEY + yoff/ch, ending at top + yoff%ch */
            int d = top + yoff - fdiv(yoff, s->ch) * s->ch - 1 - y;
            row = MIN_KEY + fdiv(yoff, s->ch) + d / s->ch;
            yin = s->ch - 1 - d % s->ch;
        } else {
            int v = y + yoff;
            row = fdiv(v, s->ch);
            yin = v - row * s->ch;
        }
        if (row != last || y == 0) {
            for (k = 0; k < nvis; k++)
                st[k] = cell(s, pat, row, s0 + k);
            last = row;
        }
        for (x = 0; x < w; x++) {
            k = xs[x];
            if (k >= 0 && k < nvis)
                line[x] = cell_color(s, st[k], s0 + k, xi[x], yin, hl, play, cursor);
            else if (k >= 0)
                line[x] = COL_NONE;
            else if (s->kind != PITCH)
                line[x] = 0;            /* Java drew the names there */
            else if (row < MIN_KEY || row > MAX_KEY)
                line[x] = COL_NONE;
            else if (yin == s->ch - 1 || x == s->cw - 1)
                line[x] = COL_BORDER;
            else
                line[x] = is_black(row) ? COL_BLACK : COL_WHITE;
        }
    }
    for (y = top; y < h; y++) {         /* footer: Java draws numbers and page buttons over it */
        jint *line = px + (size_t)y * w;
        for (x = 0; x < w; x++) {
            k = xs[x];
            if (k < 0)
                line[x] = s->kind == PITCH ? COL_FOOTER : 0;
            else
                line[x] = s0 + k == cursor ? COL_CURSOR : COL_FOOTER;
        }
    }
    free(xs);
    free(st);
}

/* obj.name()I, as Bitmap.getWidth/getHeight and View.getHeight */
static int int_method(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return m ? (*env)->CallIntMethod(env, obj, m) : 0;
}

static void render(JNIEnv *env, Screen *s, jobject bitmap, int xoff, int yoff)
{
    int w, h;
    jint *px;
    jintArray arr;
    jclass cls;
    jmethodID set;
    if (!bitmap || s->ch <= 0 || s->sw <= 0)
        return;
    w = int_method(env, bitmap, "getWidth");
    h = int_method(env, bitmap, "getHeight");
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
        return;
    if (s->kind == PITCH)
        s->height = h;
    px = malloc(sizeof(jint) * (size_t)w * h);
    if (!px)
        return;
    LOCK();
    fill(s, px, w, h, xoff, yoff);
    UNLOCK();
    arr = (*env)->NewIntArray(env, w * h);
    if (arr) {
        (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
        cls = (*env)->GetObjectClass(env, bitmap);
        set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
        if (set)
            (*env)->CallVoidMethod(env, bitmap, set, arr, 0, w, 0, 0, w, h);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, arr);
    }
    free(px);
}

#define SONG_FN(type, name) JNIEXPORT type JNICALL Java_com_norvavik_dalratix_ui_SongSequencer_##name
#define PATT_FN(type, name) JNIEXPORT type JNICALL Java_com_norvavik_dalratix_ui_PatternSequencer_##name
#define PITCH_FN(type, name) JNIEXPORT type JNICALL Java_com_norvavik_dalratix_ui_PitchSequencer_##name

/* ---- SongSequencer: rows = patterns, columns = order positions ---- */

SONG_FN(void, prepare)(JNIEnv *env, jclass cls, jint cw, jint ch, jint sw, jint fh)
{
    set_geom(&song, cw, ch, sw, fh);
}

SONG_FN(void, render)(JNIEnv *env, jclass cls, jobject bitmap, jint xoff, jint yoff)
{
    render(env, &song, bitmap, xoff, yoff);
}

SONG_FN(jstring, getChannelName)(JNIEnv *env, jclass cls, jint p)
{
    Pattern *pat;
    jstring r;
    LOCK();
    pat = track_pattern(p);
    r = (*env)->NewStringUTF(env, pat && pat->name ? pat->name : "");
    UNLOCK();
    return r;
}

SONG_FN(jboolean, isChannelEnabled)(JNIEnv *env, jclass cls, jint p)
{
    int r;
    LOCK();
    r = track_pattern(p) && pattern_audible(p);
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

SONG_FN(jint, getChannelCount)(JNIEnv *env, jobject self)
{
    int r;
    LOCK();
    r = g_track.pattern_count;
    UNLOCK();
    return r;
}

SONG_FN(jint, getChannelState)(JNIEnv *env, jobject self, jint p)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(p);
    r = pat ? pat->state : STATE_NORMAL;
    UNLOCK();
    return r;
}

SONG_FN(jint, getChannelVolume)(JNIEnv *env, jobject self, jint p)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(p);
    r = pat ? pat->volume : 0;
    UNLOCK();
    return r;
}

SONG_FN(jint, getStepCount)(JNIEnv *env, jobject self)
{
    int r;
    LOCK();
    r = order_length() + 16;
    UNLOCK();
    return r;
}

SONG_FN(jint, getStepHilight)(JNIEnv *env, jobject self)
{
    return 4;
}

/* ---- PatternSequencer: rows = the channels of the prepared pattern ---- */

PATT_FN(void, prepare)(JNIEnv *env, jclass cls, jint p, jint cw, jint ch, jint sw, jint fh)
{
    patt.pattern = p;
    set_geom(&patt, cw, ch, sw, fh);
}

PATT_FN(void, render)(JNIEnv *env, jclass cls, jobject bitmap, jint xoff, jint yoff)
{
    render(env, &patt, bitmap, xoff, yoff);
}

PATT_FN(jstring, getChannelName)(JNIEnv *env, jclass cls, jint c)
{
    Channel *ch;
    const char *name = "";
    jstring r;
    LOCK();
    ch = track_channel(patt.pattern, c);
    if (ch && ch->sample >= 0 && ch->sample < g_track.sample_count && g_track.samples[ch->sample].name)
        name = g_track.samples[ch->sample].name;
    r = (*env)->NewStringUTF(env, name);
    UNLOCK();
    return r;
}

PATT_FN(jboolean, isChannelEnabled)(JNIEnv *env, jclass cls, jint c)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(patt.pattern);
    r = pat && c >= 0 && c < MAX_CHANNELS && channel_audible(pat, c);
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

PATT_FN(jint, getStepCount)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(patt.pattern);
    r = pat ? pattern_length(pat) : 0;
    UNLOCK();
    return r;
}

PATT_FN(jint, getStepHilight)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(patt.pattern);
    r = pat && pat->steps > 0 ? pat->steps : 4;   /* never 0: Java divides by it */
    UNLOCK();
    return r;
}

PATT_FN(jint, getChannelCount)(JNIEnv *env, jobject self)
{
    int r;
    LOCK();
    r = track_pattern(patt.pattern) ? MAX_CHANNELS : 0;
    UNLOCK();
    return r;
}

PATT_FN(jint, getChannelVolume)(JNIEnv *env, jobject self, jint c)
{
    Channel *ch;
    int r;
    LOCK();
    ch = track_channel(patt.pattern, c);
    r = ch ? ch->volume : 0;
    UNLOCK();
    return r;
}

PATT_FN(jfloat, getChannelPan)(JNIEnv *env, jobject self, jint c)
{
    Channel *ch;
    float r;
    LOCK();
    ch = track_channel(patt.pattern, c);
    r = ch ? ch->pan : 0.5f;
    UNLOCK();
    return r;
}

PATT_FN(jint, getChannelState)(JNIEnv *env, jobject self, jint c)
{
    Channel *ch;
    int r;
    LOCK();
    ch = track_channel(patt.pattern, c);
    r = ch ? ch->state : STATE_NORMAL;
    UNLOCK();
    return r;
}

/* ---- PitchSequencer: one channel's piano roll, keys MIN_KEY..MAX_KEY from the bottom ---- */

static int notes_per_page(void)
{
    return pitch.ch > 0 && pitch.height > pitch.fh ? (pitch.height - pitch.fh) / pitch.ch : 0;
}

/* returns the vertical offset that puts the channel's lowest key (BASE_KEY if none) on the bottom row */
PITCH_FN(jint, prepare)(JNIEnv *env, jobject self, jint p, jint c, jint cw, jint ch, jint sw, jint fh)
{
    Pattern *pat;
    int low = MAX_KEY + 1, max, s, n;
    pitch.pattern = p;
    pitch.channel = c;
    set_geom(&pitch, cw, ch, sw, fh);
    pitch.height = int_method(env, self, "getHeight");
    if ((*env)->ExceptionCheck(env))
        return 0;
    LOCK();
    pat = track_pattern(p);
    if (pat && c >= 0 && c < MAX_CHANNELS)
        for (s = 0, n = pattern_length(pat); s < n; s++)
            if (pat->chan[c].note[s] && pat->chan[c].key[s] < low)
                low = pat->chan[c].key[s];
    UNLOCK();
    if (low > MAX_KEY)
        low = BASE_KEY;
    max = (MAX_KEY - MIN_KEY + 1 - notes_per_page()) * ch;
    s = (low - MIN_KEY) * ch;
    if (s > max)
        s = max;
    return s < 0 ? 0 : s;
}

PITCH_FN(void, render)(JNIEnv *env, jobject self, jobject bitmap, jint xoff, jint yoff)
{
    render(env, &pitch, bitmap, xoff, yoff);
}

PITCH_FN(jint, getNotesPerPage)(JNIEnv *env, jobject self)
{
    return notes_per_page();
}

PITCH_FN(jint, getStepHilight)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(pitch.pattern);
    r = pat && pat->steps > 0 ? pat->steps : 4;
    UNLOCK();
    return r;
}

PITCH_FN(jint, getStepCount)(JNIEnv *env, jobject self)
{
    Pattern *pat;
    int r;
    LOCK();
    pat = track_pattern(pitch.pattern);
    r = pat ? pattern_length(pat) : 0;
    UNLOCK();
    return r;
}
