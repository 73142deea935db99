/*
 * kithvoicefx.c - the voice effect behind expo.modules.kithvoicefx (JNI, C99 + libm).
 *
 * One streaming processor (Proc) serves both paths, so they sound the same:
 *   VoiceFxNative.render()  offline: the clip is fed in 10 ms blocks, latency is compensated
 *                           (zeros fed at the end, the first `latency` outputs dropped);
 *   CallHook.native*()      live: capture frames processed in place, one global state.
 *
 * Parameters (ints from JS, clamped to these ranges):
 *   pitch   -12..12 semitones (length kept; the spectral envelope stays where it was)
 *   formant -12..12 semitones (spectral envelope moved; the fundamental stays)
 *   texture 0..2: 1 adds breath noise shaped by the voice's envelope; 0 and 2 add none.
 *   rate    clamped to 8000..48000 to pick frame size and lifter (shifts are ratios, so other
 *           rates still shift correctly); render's 10 ms block uses it clamped to 8000..192000.
 * "Dry" (pitch 0, formant 0, texture != 1) passes audio through bit-exactly with no latency.
 *
 * Algorithm: STFT phase vocoder, periodic Hann window, N = smallest power of 2 >= 32 ms
 * (2048 at 44.1/48 kHz, 512 at 16 kHz), hop N/4; latency N samples (render compensates it).
 * Per frame: true bin frequencies from phase differences; spectral envelope = cepstrally
 * smoothed log magnitude (lifter ~1.6-2.4 ms). Pitch: each spectral peak's region is moved
 * rigidly to the peak's shifted frequency, the peak's phase integrates its shifted frequency and
 * the region keeps its phase offsets to it (Laroche-Dolson style, identity phase locking); with
 * pitch 0 the analysis phases are kept. Each bin is then weighted by
 * env(f / formantRatio) / env(f / pitchRatio) (envelope kept under a pitch shift, moved by the
 * formant shift) and the frame's energy is restored to the input's. Texture 1 adds random-phase
 * noise on the target envelope, tilted towards the highs, at a fixed share of the frame energy.
 * Memory: about 200 KB per processor (sized for N = 2048, so a rate change never allocates).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NMAX 2048
#define HALF (NMAX / 2 + 1)
#define OSAMP 4
#define PI 3.14159265358979323846
#define TEXTURE_LEVEL 0.15 /* breath noise: frame energy share (output about -14 dB) */

typedef struct {
  int rate, n, hop, fifo, rover, lift;     /* frame geometry for the current (clamped) rate */
  int pitch, formant, texture, stale;      /* stale: FIFOs hold old audio, clear before use */
  unsigned seed;                           /* noise generator (reset with the FIFOs) */
  double win[NMAX], in[NMAX], out[NMAX], acc[NMAX], re[NMAX], im[NMAX], cr[NMAX], ci[NMAX];
  double mag[HALF], frq[HALF], lph[HALF], sph[HALF], nph[HALF], lenv[HALF];
  int pk[HALF];                            /* spectral peaks of the frame */
  double cs[NMAX / 2], sn[NMAX / 2];       /* twiddles for NMAX */
} Proc;

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static double wrap(double a) { return a - 2 * PI * floor(a / (2 * PI) + 0.5); }
static double now_us(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1e6 + t.tv_nsec / 1e3;
}
static double rnd(Proc *p) { /* xorshift32 in [0, 1) */
  p->seed ^= p->seed << 13; p->seed ^= p->seed >> 17; p->seed ^= p->seed << 5;
  return p->seed / 4294967296.0;
}
/* a[x] linearly interpolated, x clamped to [0, m] */
static double lerp(const double *a, double x, int m) {
  if (x <= 0) return a[0];
  if (x >= m) return a[m];
  int i = (int)x;
  return a[i] + (a[i + 1] - a[i]) * (x - i);
}

/* In-place radix-2 complex FFT, n a power of 2 <= NMAX; inv gives the unscaled inverse. */
static void fft(const Proc *p, double *re, double *im, int n, int inv) {
  for (int i = 1, j = 0; i < n; i++) {
    int bit = n >> 1;
    for (; j & bit; bit >>= 1) j ^= bit;
    j |= bit;
    if (i < j) {
      double t = re[i]; re[i] = re[j]; re[j] = t;
      t = im[i]; im[i] = im[j]; im[j] = t;
    }
  }
  for (int len = 2; len <= n; len <<= 1)
    for (int i = 0; i < n; i += len)
      for (int k = 0; k < len / 2; k++) {
        int a = i + k, b = a + len / 2, t = k * (NMAX / len);
        double wr = p->cs[t], wi = inv ? p->sn[t] : -p->sn[t];
        double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
        re[b] = re[a] - tr; im[b] = im[a] - ti; re[a] += tr; im[a] += ti;
      }
}

static void proc_clear(Proc *p) {
  memset(p->in, 0, sizeof p->in); memset(p->out, 0, sizeof p->out);
  memset(p->acc, 0, sizeof p->acc); memset(p->lph, 0, sizeof p->lph);
  memset(p->sph, 0, sizeof p->sph);
  p->rover = p->fifo; p->stale = 0; p->seed = 0x9e3779b9u;
}

static void proc_reset(Proc *p, int rate) {
  rate = clampi(rate, 8000, 48000);
  int n = 256;
  while (n < rate * 0.032) n <<= 1;
  p->rate = rate; p->n = n; p->hop = n / OSAMP; p->fifo = n - p->hop; p->lift = (int)(rate * 0.0016);
  for (int i = 0; i < n; i++) p->win[i] = 0.5 - 0.5 * cos(2 * PI * i / n);
  proc_clear(p);
}

static Proc *proc_new(int rate) {
  Proc *p = calloc(1, sizeof(Proc));
  if (!p) return NULL;
  for (int i = 0; i < NMAX / 2; i++) { p->cs[i] = cos(2 * PI * i / NMAX); p->sn[i] = sin(2 * PI * i / NMAX); }
  proc_reset(p, rate);
  return p;
}

static void proc_params(Proc *p, int pitch, int formant, int texture) {
  p->pitch = clampi(pitch, -12, 12); p->formant = clampi(formant, -12, 12);
  p->texture = clampi(texture, 0, 2);
}
static int proc_dry(const Proc *p) { return p->pitch == 0 && p->formant == 0 && p->texture != 1; }

/* One STFT frame: analyse in[0..n), add the resynthesis to acc, emit hop samples to out. */
static void frame(Proc *p) {
  int n = p->n, h = n / 2, k;
  double ps = pow(2.0, p->pitch / 12.0), fs = pow(2.0, p->formant / 12.0);
  double expct = 2 * PI * p->hop / n, peak = 0, ein = 0, eout = 0;
  double *re = p->re, *im = p->im, *cr = p->cr, *ci = p->ci;

  for (k = 0; k < n; k++) { re[k] = p->in[k] * p->win[k]; im[k] = 0; }
  fft(p, re, im, n, 0);
  for (k = 0; k <= h; k++) { /* magnitude and true frequency (in bins) */
    double m = hypot(re[k], im[k]), ph = atan2(im[k], re[k]);
    double d = wrap(ph - p->lph[k] - k * expct);
    p->lph[k] = ph; p->mag[k] = m; p->frq[k] = k + d / expct;
    ein += m * m;
    if (m > peak) peak = m;
  }
  /* spectral envelope: lifter the real cepstrum of the log magnitude (floor -80 dB) */
  double fl = peak * 1e-4 + 1e-9;
  for (k = 0; k < n; k++) { cr[k] = log(fmax(p->mag[k <= h ? k : n - k], fl)); ci[k] = 0; }
  fft(p, cr, ci, n, 0);
  for (k = 0; k < n; k++) {
    int q = k <= h ? k : n - k, l2 = p->lift * 3 / 2;
    double w = q <= p->lift ? 1 : q >= l2 ? 0 : 0.5 + 0.5 * cos(PI * (q - p->lift) / (l2 - p->lift));
    cr[k] *= w / n; ci[k] = 0;
  }
  fft(p, cr, ci, n, 0);
  for (k = 0; k <= h; k++) p->lenv[k] = cr[k];

  /* move the partials: each peak's region shifts rigidly by round(f_peak * (ratio - 1)) bins;
   * the peak's phase advances at its shifted true frequency, its neighbours keep their phase
   * offsets to it (identity phase locking), so lobe shape and level survive the shift */
  if (p->pitch == 0) {
    memcpy(p->sph, p->lph, sizeof(double) * (h + 1));  /* re/im still hold the analysis */
  } else {
    int np = 0;
    for (k = 1; k < h; k++)
      if (p->mag[k] > p->mag[k - 1] && p->mag[k] >= p->mag[k + 1]) p->pk[np++] = k;
    memset(re, 0, sizeof(double) * (h + 1)); memset(im, 0, sizeof(double) * (h + 1));
    memset(p->nph, 0, sizeof p->nph); memset(ci, 0, sizeof(double) * (h + 1)); /* ci: strongest source */
    for (int i = 0; i < np; i++) {
      int kp = p->pk[i], d = (int)floor(p->frq[kp] * (ps - 1) + 0.5), jp = kp + d;
      int lo = i ? (p->pk[i - 1] + kp) / 2 + 1 : 0, hi = i < np - 1 ? (kp + p->pk[i + 1]) / 2 : h;
      if (jp > h) break;
      if (jp < 0) continue;
      double base = wrap(p->sph[jp] + p->frq[kp] * ps * expct);
      for (k = lo; k <= hi; k++) {
        int j = k + d;
        if (j < 0 || j > h) continue;
        double ph = wrap(base + p->lph[k] - p->lph[kp]);
        re[j] += p->mag[k] * cos(ph); im[j] += p->mag[k] * sin(ph);
        if (p->mag[k] > ci[j]) { ci[j] = p->mag[k]; p->nph[j] = ph; } /* phase memory of the loudest */
      }
    }
    memcpy(p->sph, p->nph, sizeof p->sph);
  }
  /* envelope: undo the pitch move, apply the formant move; then restore the frame energy */
  for (k = 0; k <= h; k++) {
    double g = exp(clampd(lerp(p->lenv, k / fs, h) - lerp(p->lenv, k / ps, h), -3, 3));
    re[k] *= g; im[k] *= g;
    eout += re[k] * re[k] + im[k] * im[k];
  }
  double sc = eout > 1e-30 ? clampd(sqrt(ein / eout), 0.01, 100) : 1, en = 0;
  for (k = 0; k <= h; k++) {
    re[k] *= sc; im[k] *= sc;
    if (p->texture == 1) { /* breath shape: the target envelope, tilted towards the highs */
      double hz = (double)k * p->rate / n;
      cr[k] = exp(lerp(p->lenv, k / fs, h)) * hz / (hz + 1000);
      en += cr[k] * cr[k];
    }
  }
  if (p->texture == 1 && en > 0) { /* random-phase noise at TEXTURE_LEVEL of the frame energy */
    double a = sqrt(TEXTURE_LEVEL * eout * sc * sc / en);
    for (k = 0; k <= h; k++) {
      double th = 2 * PI * rnd(p);
      re[k] += a * cr[k] * cos(th); im[k] += a * cr[k] * sin(th);
    }
  }
  for (k = 1; k < h; k++) { re[n - k] = re[k]; im[n - k] = -im[k]; }
  fft(p, re, im, n, 1);
  /* Hann^2 at hop n/4 sums to 1.5 */
  for (k = 0; k < n; k++) p->acc[k] += re[k] * p->win[k] / (1.5 * n);
  memcpy(p->out, p->acc, sizeof(double) * p->hop);
  memmove(p->acc, p->acc + p->hop, sizeof(double) * (n - p->hop));
  memset(p->acc + n - p->hop, 0, sizeof(double) * p->hop);
  memmove(p->in, p->in + p->hop, sizeof(double) * p->fifo);
}

/* Streams len samples through in place. Dry: untouched (the FIFOs restart when wet again). */
static void proc_run(Proc *p, float *x, int len) {
  if (proc_dry(p)) { p->stale = 1; return; }
  if (p->stale) proc_clear(p);
  for (int i = 0; i < len; i++) {
    p->in[p->rover] = x[i];
    x[i] = (float)p->out[p->rover - p->fifo];
    if (++p->rover >= p->n) { frame(p); p->rover = p->fifo; }
  }
}
static int proc_latency(const Proc *p) { return proc_dry(p) ? 0 : p->n; }

/* ---- offline render ---- */
JNIEXPORT jfloatArray JNICALL Java_expo_modules_kithvoicefx_VoiceFxNative_render(
    JNIEnv *env, jclass cls, jfloatArray pcm, jint rate, jint pitch, jint formant, jint texture,
    jdoubleArray stats) {
  double t0 = now_us(), worst = 0;
  (void)cls;
  if (!pcm) return NULL;
  jsize n = (*env)->GetArrayLength(env, pcm);
  int blk = clampi(rate, 8000, 192000) / 100; /* 10 ms */
  Proc *p = proc_new(rate);
  float *buf = malloc(sizeof(float) * blk);
  jfloatArray res = (p && buf) ? (*env)->NewFloatArray(env, n) : NULL;
  if (!res) { /* out of memory: report null rather than a pending OutOfMemoryError */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free(p); free(buf);
    return NULL;
  }
  proc_params(p, pitch, formant, texture);
  long lat = proc_latency(p), total = (long)n + lat;
  for (long pos = 0; pos < total; pos += blk) {
    int len = (int)(total - pos < blk ? total - pos : blk);
    int have = pos < n ? (int)(n - pos < len ? n - pos : len) : 0;
    if (have > 0) (*env)->GetFloatArrayRegion(env, pcm, (jsize)pos, have, buf);
    memset(buf + have, 0, sizeof(float) * (len - have));
    double t = now_us();
    proc_run(p, buf, len);
    t = now_us() - t;
    if (t > worst) worst = t;
    long skip = pos < lat ? lat - pos : 0; /* output i belongs at pos + i - lat */
    if (skip < len) (*env)->SetFloatArrayRegion(env, res, (jsize)(pos + skip - lat), (jsize)(len - skip), buf + skip);
  }
  free(p); free(buf);
  if (stats) {
    double s[2] = { worst, (now_us() - t0) / 1e3 };
    jsize sl = (*env)->GetArrayLength(env, stats);
    (*env)->SetDoubleArrayRegion(env, stats, 0, sl < 2 ? sl : 2, s);
  }
  return res;
}

/* ---- live call path ----
 * Modes, first match wins: silent -> zeros; fault raised, bypass, dry params, or not yet
 * prepared/initialized -> unchanged; otherwise the effect. Every frame handed to nativeProcess
 * with a usable direct buffer counts as processed, whatever the mode. One mutex guards all. */
static struct {
  pthread_mutex_t mu;
  Proc *p;
  int rate, pitch, formant, texture, bypass, silent, fault;
  double frames, faults, max_us, over5;
} L = { PTHREAD_MUTEX_INITIALIZER, NULL, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

#define HOOK(name) JNICALL Java_expo_modules_kithvoicefx_CallHook_##name

JNIEXPORT jboolean HOOK(nativePrepare)(JNIEnv *env, jclass cls) {
  (void)env; (void)cls;
  pthread_mutex_lock(&L.mu);
  if (!L.p) L.p = proc_new(L.rate > 0 ? L.rate : 48000);
  jboolean ok = L.p ? JNI_TRUE : JNI_FALSE;
  pthread_mutex_unlock(&L.mu);
  return ok;
}

JNIEXPORT void HOOK(nativeInitialize)(JNIEnv *env, jclass cls, jint rate) {
  (void)env; (void)cls;
  pthread_mutex_lock(&L.mu);
  L.rate = rate;
  if (L.p) proc_reset(L.p, rate);
  pthread_mutex_unlock(&L.mu);
}

JNIEXPORT void HOOK(nativeProcess)(JNIEnv *env, jclass cls, jobject buffer, jint frames) {
  double t0 = now_us();
  (void)cls;
  float *x = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
  if (!x || frames <= 0) return;
  jlong cap = (*env)->GetDirectBufferCapacity(env, buffer) / (jlong)sizeof(float);
  if (frames > cap) frames = (jint)cap;
  pthread_mutex_lock(&L.mu);
  if (!L.silent && !L.fault && !L.bypass && L.p && L.rate > 0) {
    proc_params(L.p, L.pitch, L.formant, L.texture);
    proc_run(L.p, x, frames);
  } else {
    if (L.silent) memset(x, 0, sizeof(float) * frames);
    if (L.p) L.p->stale = 1; /* restart cleanly when the effect resumes */
  }
  L.frames += frames;
  double us = now_us() - t0;
  if (us > L.max_us) L.max_us = us;
  if (us > 5000) L.over5 += 1;
  pthread_mutex_unlock(&L.mu);
}

static void set_params(jint pitch, jint formant, jint texture, int arm) {
  pthread_mutex_lock(&L.mu);
  L.pitch = pitch; L.formant = formant; L.texture = texture; /* proc_params clamps them */
  if (arm) L.fault = 0;
  pthread_mutex_unlock(&L.mu);
}
JNIEXPORT void HOOK(nativeArm)(JNIEnv *env, jclass cls, jint pitch, jint formant, jint texture) {
  (void)env; (void)cls; set_params(pitch, formant, texture, 1);
}
JNIEXPORT void HOOK(nativeSetParams)(JNIEnv *env, jclass cls, jint pitch, jint formant, jint texture) {
  (void)env; (void)cls; set_params(pitch, formant, texture, 0);
}
static void set_flag(int *flag, int on, int count) {
  pthread_mutex_lock(&L.mu);
  *flag = on;
  if (count) L.faults += 1;
  pthread_mutex_unlock(&L.mu);
}
JNIEXPORT void HOOK(nativeSetBypass)(JNIEnv *env, jclass cls, jboolean on) { (void)env; (void)cls; set_flag(&L.bypass, on != 0, 0); }
JNIEXPORT void HOOK(nativeSetSilent)(JNIEnv *env, jclass cls, jboolean on) { (void)env; (void)cls; set_flag(&L.silent, on != 0, 0); }
JNIEXPORT void HOOK(nativeRaiseFault)(JNIEnv *env, jclass cls) { (void)env; (void)cls; set_flag(&L.fault, 1, 1); }

JNIEXPORT void HOOK(nativeStatus)(JNIEnv *env, jclass cls, jdoubleArray out) {
  (void)cls;
  if (!out) return;
  pthread_mutex_lock(&L.mu);
  double s[5] = { L.frames, L.faults, L.rate, L.max_us, L.over5 };
  pthread_mutex_unlock(&L.mu);
  jsize n = (*env)->GetArrayLength(env, out);
  (*env)->SetDoubleArrayRegion(env, out, 0, n < 5 ? n : 5, s);
}
