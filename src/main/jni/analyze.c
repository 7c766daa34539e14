/*
 * analyze.c - the app's native library "analyze" (libanalyze.so), JNI code in plain C.
 *
 *  BpmAnalyzer        - tempo (BPM) of a block of 16-bit PCM: spectral-flux onset
 *                       envelopes, their autocorrelation, and a comb score over
 *                       50..250 BPM.
 *  PitchControlPlayer - tempo change of 16-bit stereo PCM without changing the pitch,
 *                       by WSOLA (waveform-similarity overlap-add), streamed call by call.
 *
 * Samples are little-endian signed 16-bit. Needs only libc and libm.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* Makes *buf hold at least n elements of size sz. Returns 0 when out of memory. */
static int reserve(void *buf, size_t *cap, size_t n, size_t sz)
{
    void **p = (void **)buf;
    if (n <= *cap)
        return 1;
    size_t c = n + n / 2 + 1024;
    void *q = realloc(*p, c * sz);
    if (!q)
        return 0;
    *p = q;
    *cap = c;
    return 1;
}

static int16_t le16(const jbyte *b)
{
    return (int16_t)((uint8_t)b[0] | ((uint8_t)b[1] << 8));
}

/* ======================================================================== */
/* BPM analysis                                                             */
/* ======================================================================== */

#define BPM_MIN 50.0        /* searched range: the app's graphs span 50..200-250 BPM */
#define BPM_MAX 250.0
#define BPM_FLAT_LO 60.0    /* no preference inside this range, soft roll-off outside */
#define BPM_FLAT_HI 200.0
#define BPM_STEP 0.05       /* grid of the tempo search */
#define BPM_HARMONICS 4     /* comb: autocorrelation at up to 4 beat periods */
#define BPM_OFFBEAT 0.5     /* weight of the penalty for strong in-between positions */
#define BPM_LOW_HZ 200.0    /* onset bands: below (bass drum) and above this frequency */
#define BPM_LOW_WEIGHT 2.0
#define BPM_MIN_SECONDS 5.0 /* shorter blocks give -1 */

/* Mono samples collected since the last call with is_end set. */
static struct {
    int16_t *pcm;
    size_t len, cap;
    int rate;
} bpm_st;

/* In-place radix-2 complex FFT, n a power of two. */
static void fft(float *re, float *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double a = -2.0 * M_PI / len, wr = cos(a), wi = sin(a);
        for (int i = 0; i < n; i += len) {
            double cr = 1.0, ci = 0.0;
            for (int k = 0; k < len / 2; k++) {
                int u = i + k, v = u + len / 2;
                float tr = (float)(re[v] * cr - im[v] * ci);
                float ti = (float)(re[v] * ci + im[v] * cr);
                re[v] = re[u] - tr; im[v] = im[u] - ti;
                re[u] += tr;        im[u] += ti;
                double t = cr * wr - ci * wi;
                ci = cr * wi + ci * wr;
                cr = t;
            }
        }
    }
}

/*
 * Onset strength, one value per hop of nfft/4 samples, from spectral flux: the increase
 * of log-compressed FFT magnitude from the previous frame, summed over bins. all[] sums
 * every bin alike. mix[] scales the bins below and above BPM_LOW_HZ to mean 1 each and
 * weighs the low band BPM_LOW_WEIGHT, so bass drum beats are not drowned by the many high
 * bins (snare, hi-hat). Returns the frame count, 0 when out of memory.
 */
static size_t onset_envelopes(const int16_t *x, size_t n, int rate, int nfft,
                              float **all, float **mix)
{
    int hop = nfft / 4, half = nfft / 2, klow = (int)(BPM_LOW_HZ * nfft / rate) + 1;
    size_t nf = (n - nfft) / hop + 1;
    float *hi = calloc(nf, sizeof *hi), *lo = calloc(nf, sizeof *lo);
    float *re = malloc(nfft * sizeof *re), *im = malloc(nfft * sizeof *im);
    float *win = malloc(nfft * sizeof *win), *prev = calloc(half, sizeof *prev);
    *all = malloc(nf * sizeof **all);
    *mix = malloc(nf * sizeof **mix);
    int ok = hi && lo && re && im && win && prev && *all && *mix;
    if (ok) {
        double sum_hi = 0.0, sum_lo = 0.0;
        for (int i = 0; i < nfft; i++)
            win[i] = (float)((0.5 - 0.5 * cos(2.0 * M_PI * i / nfft)) / 32768.0);
        for (size_t f = 0; f < nf; f++) {
            const int16_t *s = x + f * hop;
            for (int i = 0; i < nfft; i++) {
                re[i] = s[i] * win[i];
                im[i] = 0.0f;
            }
            fft(re, im, nfft);
            for (int k = 1; k < half; k++) {
                float m = logf(1.0f + 1000.0f * sqrtf(re[k] * re[k] + im[k] * im[k]));
                if (f > 0 && m > prev[k])
                    *(k < klow ? &lo[f] : &hi[f]) += m - prev[k];
                prev[k] = m;
            }
            sum_hi += hi[f];
            sum_lo += lo[f];
        }
        double gh = sum_hi > 0.0 ? nf / sum_hi : 0.0;
        double gl = sum_lo > 0.0 ? BPM_LOW_WEIGHT * nf / sum_lo : 0.0;
        for (size_t f = 0; f < nf; f++) {
            (*all)[f] = hi[f] + lo[f];
            (*mix)[f] = (float)(hi[f] * gh + lo[f] * gl);
        }
    }
    free(hi); free(lo); free(re); free(im); free(win); free(prev);
    if (!ok) {
        free(*all); free(*mix);
        *all = *mix = NULL;
        return 0;
    }
    return nf;
}

/*
 * Normalized autocorrelation r[0..maxlag+1] of an onset envelope: the slow trend (~0.3 s
 * moving average) is removed and the positive part kept, smoothed with a 5-tap triangle
 * so that peaks span several lags (onsets fall between frames), then the mean removed.
 * r is unbiased (mean product per lag). Returns 0 for a flat envelope or no memory.
 */
static int onset_autocorr(const float *env, size_t nf, double fps, size_t maxlag, float *r)
{
    float *d = malloc(nf * sizeof *d);
    if (!d)
        return 0;
    int half = (int)(0.15 * fps);
    double run = 0.0, mean = 0.0;
    size_t lo = 0, hi = 0;
    for (size_t i = 0; i < nf; i++) {
        size_t a = i > (size_t)half ? i - half : 0, b = i + half < nf ? i + half + 1 : nf;
        while (hi < b) run += env[hi++];
        while (lo < a) run -= env[lo++];
        float v = env[i] - (float)(run / (b - a));
        d[i] = v > 0.0f ? v : 0.0f;
        mean += d[i];
    }
    mean /= nf;
    float p1 = 0.0f, p2 = 0.0f;
    for (size_t i = 0; i < nf; i++) {
        float c = d[i];
        float n1 = i + 1 < nf ? d[i + 1] : 0.0f, n2 = i + 2 < nf ? d[i + 2] : 0.0f;
        d[i] = (p2 + 2.0f * p1 + 3.0f * c + 2.0f * n1 + n2) / 9.0f - (float)mean;
        p2 = p1;
        p1 = c;
    }
    for (size_t l = 0; l <= maxlag + 1; l++) {
        double s = 0.0;
        for (size_t i = 0; i + l < nf; i++)
            s += (double)d[i] * d[i + l];
        r[l] = (float)(s / (nf - l));
    }
    free(d);
    if (!(r[0] > 0.0f))
        return 0;
    for (size_t l = maxlag + 2; l-- > 0;)
        r[l] /= r[0];
    return 1;
}

/* Autocorrelation r (lags 0..maxlag) at lag l, linearly interpolated. */
static double r_at(const float *r, double l)
{
    int i = (int)l;
    return r[i] + (r[i + 1] - r[i]) * (l - i);
}

/*
 * Mean of r at the beat period and its multiples (up to BPM_HARMONICS, within maxlag).
 * With offbeat set, the mean of r at the positions between them (halves, or thirds if
 * stronger) is subtracted with weight BPM_OFFBEAT: a tempo whose in-between positions
 * are as strong as its beats is really a fraction of a faster pulse.
 */
static double comb_score(const float *r, size_t maxlag, double fps, double bpm, int offbeat)
{
    double period = 60.0 * fps / bpm, on = 0.0, halves = 0.0, thirds = 0.0;
    int k = 1;
    for (; k <= BPM_HARMONICS && k * period < maxlag; k++) {
        on += r_at(r, k * period);
        halves += r_at(r, (k - 0.5) * period);
        thirds += 0.5 * (r_at(r, (k - 1.0 / 3.0) * period) + r_at(r, (k - 2.0 / 3.0) * period));
    }
    k--;
    if (k == 0)
        return -1.0;
    return (on - (offbeat ? BPM_OFFBEAT * fmax(halves, thirds) : 0.0)) / k;
}

/* 1 inside BPM_FLAT_LO..BPM_FLAT_HI, falling off outside (0.25 octave deviation). */
static double tempo_prior(double bpm)
{
    double d = bpm < BPM_FLAT_LO ? log2(bpm / BPM_FLAT_LO)
             : bpm > BPM_FLAT_HI ? log2(bpm / BPM_FLAT_HI) : 0.0;
    return exp(-0.5 * d * d / (0.25 * 0.25));
}

/* Tempo of n mono samples, rounded to whole BPM, or -1 for silence, too short, or no clear beat. */
static int bpm_estimate(const int16_t *x, size_t n, int rate)
{
    if (rate < 4000 || n < BPM_MIN_SECONDS * rate)
        return -1;
    double energy = 0.0;
    for (size_t i = 0; i < n; i++)
        energy += (double)x[i] * x[i];
    if (sqrt(energy / n) < 2.0)         /* digital silence (at most LSB noise) */
        return -1;

    int nfft = 64;                      /* ~23 ms analysis window: 1024 at 44.1/48 kHz */
    while (nfft * 2 <= rate / 32)
        nfft *= 2;
    double fps = (double)rate / (nfft / 4);
    float *all, *mix, *r_all = NULL, *r_mix = NULL;
    size_t nf = onset_envelopes(x, n, rate, nfft, &all, &mix);
    size_t maxlag = (size_t)ceil(BPM_HARMONICS * 60.0 * fps / BPM_MIN) + 2;
    if (maxlag > nf / 2)
        maxlag = nf / 2;                /* every lag averaged over half the block or more */
    int result = -1;
    if (!nf || 60.0 * fps / BPM_MIN + 1.0 >= maxlag)
        goto out;
    r_all = malloc((maxlag + 2) * sizeof *r_all);
    r_mix = malloc((maxlag + 2) * sizeof *r_mix);
    if (!r_all || !r_mix || !onset_autocorr(all, nf, fps, maxlag, r_all)
            || !onset_autocorr(mix, nf, fps, maxlag, r_mix))
        goto out;

    /* Best prior-weighted score on a fine grid, from the band-weighted envelope. */
    double bpm = BPM_MIN, best = -1e30;
    for (double b = BPM_MIN; b <= BPM_MAX + 1e-9; b += BPM_STEP) {
        double s = comb_score(r_mix, maxlag, fps, b, 1) * tempo_prior(b);
        if (s > best) {
            best = s;
            bpm = b;
        }
    }
    /* No clear periodicity: the beat correlation must stand well above its noise level,
     * also in the plain full-band envelope (a steady bass note can make the low band
     * flicker periodically). */
    double thr = fmax(0.05, 4.0 / sqrt((double)nf));
    if (comb_score(r_mix, maxlag, fps, bpm, 0) < thr || comb_score(r_all, maxlag, fps, bpm, 0) < thr)
        goto out;
    result = (int)lround(bpm);
out:
    free(all); free(mix); free(r_all); free(r_mix);
    return result;
}

/* Resets the analyzer: drops samples collected without is_end. */
JNIEXPORT void JNICALL
Java_com_renvetro_btsport_model_BpmAnalyzer_BpmAnalyzeInit(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    bpm_st.len = 0;
    bpm_st.rate = 0;
}

/*
 * input holds interleaved 16-bit frames of `channels` samples; channels are averaged.
 * input_samples caps the frame count, and the array length always bounds it (the Java
 * caller passes the byte count, so the whole array is used). Without is_end the block
 * is kept and -1 returned; with is_end all kept samples plus this block are analyzed,
 * then cleared. Returns the tempo in BPM (50..250) or -1.
 */
JNIEXPORT jint JNICALL
Java_com_renvetro_btsport_model_BpmAnalyzer_BpmAnalyzeInt8x2(JNIEnv *env, jobject self,
        jbyteArray input, jint input_samples, jint channels, jint sample_rate, jboolean is_end)
{
    (void)self;
    if (channels < 1 || sample_rate <= 0) {
        bpm_st.len = 0;
        return -1;
    }
    if (sample_rate != bpm_st.rate)
        bpm_st.len = 0;
    bpm_st.rate = sample_rate;

    size_t frames = 0;
    if (input) {
        frames = (size_t)(*env)->GetArrayLength(env, input) / (2u * channels);
        if (input_samples < 0)
            frames = 0;
        else if ((size_t)input_samples < frames)
            frames = (size_t)input_samples;
    }
    if (frames > 0) {
        if (!reserve(&bpm_st.pcm, &bpm_st.cap, bpm_st.len + frames, sizeof(int16_t)))
            return -1;
        jbyte *b = (*env)->GetByteArrayElements(env, input, NULL);
        if (!b)
            return -1;
        for (size_t i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++)
                sum += le16(b + 2 * (i * channels + c));
            bpm_st.pcm[bpm_st.len + i] = (int16_t)(sum / channels);
        }
        (*env)->ReleaseByteArrayElements(env, input, b, JNI_ABORT);
        bpm_st.len += frames;
    }
    if (!is_end)
        return -1;
    int bpm = bpm_estimate(bpm_st.pcm, bpm_st.len, sample_rate);
    bpm_st.len = 0;
    return bpm;
}

/* ======================================================================== */
/* Tempo change without pitch change (WSOLA)                                */
/* ======================================================================== */

/*
 * Frames are 4 bytes (two 16-bit channels). Each output hop of hs frames is the overlap-add
 * of two Hann-windowed input segments of 2 * hs frames. The next segment is taken near the
 * analysis position (advancing hs * tempo per hop), at the offset within a search window
 * that best matches the natural continuation of the previous segment.
 *
 * Streaming as PitchControlPlayer.AudioOutput.writeInput drives it: a stream is one input
 * array (writeInput makes its buffer[] anew in configure() and resizeBuffer()). Input goes
 * into an internal FIFO and output comes from one, so all input is normally consumed and
 * the caller's pending data cannot pile up. The caller also plays unconverted input
 * (drainExcess) whenever writtenFrames - tempo * playedFrames, i.e. consumed input minus
 * tempo * delivered output, is >= 1 - tempo for tempo < 1 or >= tempo - 1 for tempo > 1.
 * The library tracks that balance per stream and keeps it on the safe side: for tempo < 1
 * the FIFO delay keeps it positive; for tempo > 1 a stream starts with silence as long as
 * the FIFO delay, and input frames are handed back as unconsumed when the balance would
 * still turn positive.
 */
static struct {
    int rate;
    double tempo;
    int hs, n, search;  /* hop, segment length (2 * hop), search width, in frames */
    float *w;           /* periodic Hann window of n values: w[j] + w[j + hs] == 1 */
    float *tail;        /* windowed second half of the last segment, 2 * hs samples */
    float *ref;         /* mono of that second half, unwindowed, hs values */
    int primed;         /* 0 until the first segment of a stream */
    jweak stream;       /* input array of the current stream */
    double balance;     /* the caller's writtenFrames - tempo * playedFrames in this stream */
    int16_t *in;        /* input FIFO, interleaved stereo */
    float *mono;        /* its left + right sums */
    size_t in_len, in_cap, mono_cap;
    double pos;         /* analysis position in the input FIFO */
    int16_t *out;       /* output FIFO, interleaved stereo */
    size_t out_len, out_cap;
    jbyte *bytes;       /* encoded output of one call */
    size_t bytes_cap;
} ts;

/* Sets the parameters for a sample rate and tempo. Returns 0 when out of memory. */
static int ts_setup(int rate, double tempo)
{
    int r = rate < 8000 ? 8000 : rate > 192000 ? 192000 : rate;
    ts.hs = r / 50;                     /* 20 ms hop, 40 ms segments */
    ts.n = 2 * ts.hs;
    ts.search = (int)(r * 0.015);       /* 15 ms search window */
    free(ts.w); free(ts.tail); free(ts.ref);
    ts.w = malloc(ts.n * sizeof *ts.w);
    ts.tail = malloc(2 * ts.hs * sizeof *ts.tail);
    ts.ref = malloc(ts.hs * sizeof *ts.ref);
    ts.rate = 0;
    if (!ts.w || !ts.tail || !ts.ref)
        return 0;
    for (int j = 0; j < ts.n; j++)
        ts.w[j] = (float)(0.5 - 0.5 * cos(2.0 * M_PI * j / ts.n));
    ts.rate = rate;
    ts.tempo = tempo;
    return 1;
}

/* Ends the current stream, if any. */
static void ts_end(JNIEnv *env)
{
    if (ts.stream)
        (*env)->DeleteWeakGlobalRef(env, ts.stream);
    ts.stream = NULL;
    ts.rate = 0;
}

/* Starts a stream on this input array: empty FIFOs, and for tempo > 1 the leading silence. */
static int ts_start(JNIEnv *env, jbyteArray stream)
{
    ts.stream = (*env)->NewWeakGlobalRef(env, stream);
    ts.in_len = ts.out_len = 0;
    ts.pos = ts.balance = 0.0;
    ts.primed = 0;
    if (ts.tempo > 1.0) {
        /* After each call the input FIFO holds less than search + n + 1 frames. */
        size_t s = (size_t)ceil((ts.search + ts.n + 1) / ts.tempo);
        if (!reserve(&ts.out, &ts.out_cap, s, 4))
            return 0;
        memset(ts.out, 0, s * 4);
        ts.out_len = s;
    }
    return ts.stream != NULL;
}

/* Normalized cross-correlation of a candidate with the reference (every 2nd sample). */
static double similarity(const float *m, const float *ref, int len)
{
    double c = 0.0, e = 1e-9;
    for (int j = 0; j < len; j += 2) {
        c += m[j] * ref[j];
        e += m[j] * m[j];
    }
    return c / sqrt(e);
}

/* Start in s..s+search that best continues the previous segment: coarse step 2, then +-1. */
static size_t best_start(size_t s)
{
    size_t best = s;
    double bs = -1e30;
    for (size_t q = s; q <= s + ts.search; q += 2) {
        double v = similarity(ts.mono + q, ts.ref, ts.hs);
        if (v > bs) { bs = v; best = q; }
    }
    size_t c = best;
    for (size_t q = c > s ? c - 1 : c + 1; q <= c + 1 && q <= s + ts.search; q += 2) {
        double v = similarity(ts.mono + q, ts.ref, ts.hs);
        if (v > bs) { bs = v; best = q; }
    }
    return best;
}

/* Appends one output hop from the segment starting at input frame q. */
static void ts_hop(size_t q)
{
    const int16_t *x = ts.in + 2 * q;
    int16_t *y = ts.out + 2 * ts.out_len;
    for (int j = 0; j < ts.hs; j++) {
        for (int ch = 0; ch < 2; ch++) {
            int k = 2 * j + ch;
            if (!ts.primed)             /* first segment: output starts with the input as is */
                ts.tail[k] = (1.0f - ts.w[j]) * x[k];
            long v = lrintf(ts.tail[k] + ts.w[j] * x[k]);
            y[k] = (int16_t)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
            ts.tail[k] = ts.w[ts.hs + j] * x[2 * ts.hs + k];
        }
        ts.ref[j] = ts.mono[q + ts.hs + j];
    }
    ts.primed = 1;
    ts.out_len += ts.hs;
}

/* Leftovers as PitchControlPlayer.writeInput unpacks them. */
static jint pack_leftovers(size_t unused_out_frames, size_t unconsumed_in_frames)
{
    return (jint)(unused_out_frames * 65536 + unconsumed_in_frames);
}

/*
 * Time-scales inBytes (inBytesLen bytes) by tempo into outBytes (at most outBytesLen bytes).
 * Returns (unused output bytes / 4) * 65536 + (unconsumed input bytes / 4), 0 when all input
 * was consumed and the output filled. Unconsumed input is the end of the input and must
 * come again at the start of the next call's input. tempo == 1.0 (or an invalid tempo)
 * copies input to output and ends the stream.
 */
JNIEXPORT jint JNICALL
Java_com_renvetro_btsport_model_PitchControlPlayer_PitchConvertInt16(JNIEnv *env, jobject self,
        jbyteArray inBytes, jint inBytesLen, jbyteArray outBytes, jint outBytesLen,
        jint samplingrate, jdouble tempo)
{
    (void)self;
    if (!inBytes || !outBytes)
        return 0;
    jsize inCap = (*env)->GetArrayLength(env, inBytes);
    jsize outCap = (*env)->GetArrayLength(env, outBytes);
    size_t L = (size_t)(inBytesLen < 0 ? 0 : inBytesLen > inCap ? inCap : inBytesLen) / 4;
    size_t M = (size_t)(outBytesLen < 0 ? 0 : outBytesLen > outCap ? outCap : outBytesLen) / 4;
    jbyte *src = (*env)->GetByteArrayElements(env, inBytes, NULL);
    if (!src)
        return pack_leftovers(M, L);

    int ok = tempo > 0.1 && tempo < 10.0 && tempo != 1.0;
    if (ok && (ts.rate != samplingrate || ts.tempo != tempo || !ts.stream
               || !(*env)->IsSameObject(env, ts.stream, inBytes))) {
        ts_end(env);
        ok = ts_setup(samplingrate, tempo) && ts_start(env, inBytes);
    }
    ok = ok && reserve(&ts.in, &ts.in_cap, 2 * (ts.in_len + L), sizeof *ts.in)
            && reserve(&ts.mono, &ts.mono_cap, ts.in_len + L, sizeof *ts.mono)
            && reserve(&ts.bytes, &ts.bytes_cap, 4 * M, 1);
    if (!ok) {
        /* Pass-through; a later stretched call starts a new stream. */
        ts_end(env);
        size_t k = L < M ? L : M;
        (*env)->SetByteArrayRegion(env, outBytes, 0, (jsize)(4 * k), src);
        (*env)->ReleaseByteArrayElements(env, inBytes, src, JNI_ABORT);
        return pack_leftovers(M - k, L - k);
    }

    /* Queue the input. */
    for (size_t i = 0; i < L; i++) {
        int16_t *f = ts.in + 2 * (ts.in_len + i);
        f[0] = le16(src + 4 * i);
        f[1] = le16(src + 4 * i + 2);
        ts.mono[ts.in_len + i] = (float)f[0] + f[1];
    }
    (*env)->ReleaseByteArrayElements(env, inBytes, src, JNI_ABORT);
    ts.in_len += L;

    /* Make every hop the input allows. */
    for (;;) {
        size_t s = (size_t)ceil(ts.pos);
        if (s + ts.search + ts.n > ts.in_len
                || !reserve(&ts.out, &ts.out_cap, ts.out_len + ts.hs, 4))
            break;
        ts_hop(ts.primed ? best_start(s) : s);
        ts.pos += ts.hs * tempo;
    }

    /* Deliver what fits. If the unused count would not fit its 15 bits, pad with silence. */
    size_t d = ts.out_len < M ? ts.out_len : M;
    for (size_t i = 0; i < 2 * d; i++) {
        ts.bytes[2 * i] = (jbyte)(ts.out[i] & 0xff);
        ts.bytes[2 * i + 1] = (jbyte)((ts.out[i] >> 8) & 0xff);
    }
    memmove(ts.out, ts.out + 2 * d, (ts.out_len - d) * 4);
    ts.out_len -= d;
    if (M - d > 32767) {
        memset(ts.bytes + 4 * d, 0, (M - d - 32767) * 4);
        d = M - 32767;
    }
    (*env)->SetByteArrayRegion(env, outBytes, 0, (jsize)(4 * d), ts.bytes);

    /* Hand back input while the caller's balance would be positive for tempo > 1. */
    double bal = ts.balance + (double)L - tempo * d;
    size_t back = 0;
    if (tempo > 1.0 && bal > 0.0) {
        size_t next = (size_t)ceil(ts.pos), room = next < ts.in_len ? ts.in_len - next : 0;
        back = (size_t)ceil(bal);
        back = back > L ? L : back > room ? room : back > 65535 ? 65535 : back;
    }
    ts.in_len -= back;
    ts.balance = bal - back;

    /* Drop input the analysis position has passed. */
    size_t drop = (size_t)floor(ts.pos);
    drop = drop > ts.in_len ? ts.in_len : drop;
    memmove(ts.in, ts.in + 2 * drop, (ts.in_len - drop) * 4);
    memmove(ts.mono, ts.mono + drop, (ts.in_len - drop) * sizeof *ts.mono);
    ts.in_len -= drop;
    ts.pos -= drop;
    return pack_leftovers(M - d, back);
}
