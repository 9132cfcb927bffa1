/*
 * Stands in for the app's native audio engine ("native-lib", loaded by RLEngine), which cannot be had.
 * No audio output: it keeps the values the Java side sets and reports them back through the listeners
 * registered with NotificationCenter, runs the clock, the players' states, the recordings and the
 * sequences on the host clock (SystemClock.uptimeMillis), advanced in refreshAllListeners.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_evlevan_remixlive_nativeInterface_##cls##_##name
#define MAX_EVENTS 1024
#define MAX_NOTES 4096
#define STEPS_PER_BEAT 8
#define TICKS_PER_BEAT 500.0
#define RECORD_QUANTUM 4.0

//-----------------------------------------------------------------LISTENABLE PARAMETERS (Java enum ordinals)
enum { T_ENGINE, T_PLAYER, T_TRACK, T_RECORDER };
static const int numParams[4] = {17, 29, 9, 4};
enum { E_VU, E_CLOCK_STEP, E_CLOCK_STATE, E_TEMPO = 4, E_FX_ENABLED, E_FX_PARAM, E_SNAP_EDIT_BEAT = 8,
	E_PLAYFOLLOW_ENABLED = 14, E_UNDO_POSSIBLE, E_FOLLOW_NEXT };
enum { P_STEP, P_PERCENT, P_STATE, P_START, P_END, P_ATTACK, P_DECAY, P_SUSTAIN, P_RELEASE, P_BPM, P_REVERSE, P_PAN,
	P_QUANTIZE, P_REPEAT, P_GAIN, P_BEATS, P_PITCH, P_LOADED, P_UPDATED, P_PLAY_MODE, P_LINK_LAUNCHER, P_LINK_IDX,
	P_SHOCK_IDX, P_REPLAY_QUANTIZE, P_DURATION, P_CUT_START, P_CUT_END };
enum { K_VU, K_FILTER, K_VOLUME, K_MUTE, K_FX_ENABLED, K_FX_PARAM, K_EQ_LOW, K_EQ_MID, K_EQ_HIGH };
enum { R_STATE, R_DURATION };
/* RLPlayer.SettableFloatParameter, SettableIntParameter and RLTrack.SettableParam to their listenable parameter */
static const int floatParam[14] = {P_GAIN, P_PAN, P_QUANTIZE, P_REPEAT, P_START, P_END, P_ATTACK, P_DECAY, P_SUSTAIN,
	P_RELEASE, P_BPM, P_REPLAY_QUANTIZE, P_CUT_START, P_CUT_END};
static const int intParam[7] = {P_REVERSE, P_PLAY_MODE, P_BEATS, P_PITCH, P_LINK_LAUNCHER, P_LINK_IDX, P_SHOCK_IDX};
static const int trackParam[6] = {K_VOLUME, K_FILTER, K_MUTE, K_EQ_LOW, K_EQ_MID, K_EQ_HIGH};
enum { FREE = -1, OFF, WAITOFF, ON, WAITON, REC_WAITON, REC_ON };
enum { MODE_ONE_SHOT = 1, MODE_GATE };

//-----------------------------------------------------------------STATE
typedef struct { double v; float xy[2]; } Val;	/* xy: FX_PARAM ([FI) */
typedef struct { int slot; char kind, synced; jobject target; jmethodID mid; } Reg;	/* target NULL: free entry */
typedef struct { int slot, reg; Val val; } Note;	/* a delivery made on another thread; reg -1: every listener */
typedef struct { int target, up; double tick; } Event;
typedef struct {
	int sequence, track, timeStretch, nevents, passStart;
	double due, startBeat, durationMs, recBeats;
	char path[1024];
	Event events[MAX_EVENTS];
} Player;
typedef struct { int fx, roll; float rollValue; } Track;

static int inited, cols, gridPlayers, numPlayers, maxRegs, nregs, nnotes, sampleRate;
static int base[4];
static Val *vals;	/* the current value of every listenable parameter of every engine object */
static Reg *regs;
static Player *players;
static Track *tracks;
static Note notes[MAX_NOTES], delivering[MAX_NOTES];
static pthread_mutex_t notesLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t mainThread;
static jclass clockClass;
static jmethodID uptimeMillis, timedEventReceived;
static FILE *recFile;
static char recordDir[1024];
static double beat, lastMs, recStartMs;
static struct {	/* what the Java side sets and the stand-in only keeps */
	double recordQuantize, ablLatency;
	float globalQuantize, drumQuantize, metronomeVolume, patternQuantize, rollValue;
	int recordNumBeats, recordOverdub, sequenceOverdub, recordActive, selectedPlayer, background, mpcMode,
		oneShotRetrigger, hqRecording, hqLimiter, metronome, ablEnabled, ablQuantum, fx, roll;
} set;

//-----------------------------------------------------------------LISTENERS
static int slot(int type, int idx, int param) {
	int count = type == T_PLAYER ? numPlayers : type == T_TRACK ? cols : 1;
	if (!inited || type < 0 || type > T_RECORDER || idx < 0 || idx >= count || param < 0 || param >= numParams[type])
		return -1;
	return base[type] + idx * numParams[type] + param;
}

static double get(int type, int idx, int param) {
	int s = slot(type, idx, param);
	return s < 0 ? 0 : vals[s].v;
}

static void call(JNIEnv *env, const Reg *r, const Val *val) {
	jvalue a[2];
	jfloatArray array = NULL;
	switch (r->kind) {
		case 'I': a[0].i = (jint) val->v; break;
		case 'F': a[0].f = (jfloat) val->v; break;
		case 'D': a[0].d = val->v; break;
		case 'Z': a[0].z = val->v != 0; break;
		default:
			array = (*env)->NewFloatArray(env, 2);
			(*env)->SetFloatArrayRegion(env, array, 0, 2, val->xy);
			a[0].l = array;
			a[1].i = 2;
	}
	(*env)->CallVoidMethodA(env, r->target, r->mid, a);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (array) (*env)->DeleteLocalRef(env, array);
}

static void deliver(JNIEnv *env, int s, int only, const Val *val) {
	int i;
	for (i = 0; i < nregs; i++) {
		Reg r = regs[i];
		if (r.target && r.slot == s && !r.synced && (only < 0 || only == i)) call(env, &r, val);
	}
}

/* On the main thread at once, from another thread at the next refreshAllListeners */
static void notify(JNIEnv *env, int s, int only) {
	if (pthread_equal(pthread_self(), mainThread)) {
		Val val = vals[s];
		deliver(env, s, only, &val);
		return;
	}
	pthread_mutex_lock(&notesLock);
	if (nnotes < MAX_NOTES) {
		notes[nnotes].slot = s;
		notes[nnotes].reg = only;
		notes[nnotes++].val = vals[s];
	}
	pthread_mutex_unlock(&notesLock);
}

static void fire(JNIEnv *env, int type, int idx, int param, double v) {
	int s = slot(type, idx, param);
	if (s < 0) return;
	vals[s].v = v;
	notify(env, s, -1);
}

static void fireXY(JNIEnv *env, int type, int idx, int param, float x, float y) {
	int s = slot(type, idx, param);
	if (s < 0) return;
	vals[s].xy[0] = x;
	vals[s].xy[1] = y;
	notify(env, s, -1);
}

static void update(JNIEnv *env, int type, int idx, int param, double v) {
	if (get(type, idx, param) != v) fire(env, type, idx, param, v);
}

static void quietSet(int type, int idx, int param, double v) {
	int s = slot(type, idx, param);
	if (s >= 0) vals[s].v = v;
}

JNIEXPORT void FN(NotificationCenter, register)(JNIEnv *env, jobject self, jint type, jint idx, jint param,
		jstring className, jstring callbackName, jstring signature, jobject target, jboolean synced) {
	int s = slot(type, idx, param), i, empty = -1;
	const char *name, *sig;
	jmethodID mid;
	char kind;
	if (s < 0 || !target) return;
	name = (*env)->GetStringUTFChars(env, callbackName, NULL);
	sig = (*env)->GetStringUTFChars(env, signature, NULL);
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
	if (!mid) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "NotificationCenter: no method %s%s, listener skipped\n", name, sig);
	}
	kind = sig[1];
	(*env)->ReleaseStringUTFChars(env, callbackName, name);
	(*env)->ReleaseStringUTFChars(env, signature, sig);
	if (!mid) return;
	for (i = 0; i < nregs; i++) {
		if (!regs[i].target) {
			if (empty < 0) empty = i;
		} else if (regs[i].slot == s && regs[i].mid == mid && regs[i].synced == synced
				&& (*env)->IsSameObject(env, regs[i].target, target)) break;
	}
	if (i < nregs || (empty < 0 && nregs == maxRegs)) return;
	if (empty < 0) empty = nregs++;
	regs[empty].slot = s;
	regs[empty].kind = kind;
	regs[empty].synced = synced;
	regs[empty].mid = mid;
	regs[empty].target = (*env)->NewGlobalRef(env, target);
	if (!synced) notify(env, s, empty);
}

JNIEXPORT void FN(NotificationCenter, unRegister)(JNIEnv *env, jobject self, jint type, jint idx, jint param, jobject target) {
	int first = slot(type, idx, param < 0 ? 0 : param), last, i;
	if (first < 0) return;
	last = param < 0 ? first + numParams[type] - 1 : first;
	for (i = 0; i < nregs; i++) {
		if (regs[i].target && regs[i].slot >= first && regs[i].slot <= last && (*env)->IsSameObject(env, regs[i].target, target)) {
			(*env)->DeleteGlobalRef(env, regs[i].target);
			regs[i].target = NULL;
		}
	}
}

//-----------------------------------------------------------------CLOCK
static double nowMs(JNIEnv *env) {
	return (double) (*env)->CallStaticLongMethod(env, clockClass, uptimeMillis);
}

static double tempo(void) {
	return get(T_ENGINE, 0, E_TEMPO);
}

static int clockRunning(void) {
	return get(T_ENGINE, 0, E_CLOCK_STATE) > 0;
}

/* Brings the beat position up to now */
static void advanceClock(JNIEnv *env) {
	double now;
	if (!inited) return;
	now = nowMs(env);
	if (clockRunning()) beat += (now - lastMs) * tempo() / 60000.0;
	lastMs = now;
}

static void runClock(JNIEnv *env, int run) {
	advanceClock(env);
	fire(env, T_ENGINE, 0, E_CLOCK_STATE, run ? 1 : 0);
}

static double nextQuantum(double q) {
	return ceil(beat / q - 1e-9) * q;
}

//-----------------------------------------------------------------WAV FILES
typedef struct { int channels, rate, bits; long dataOffset, dataBytes; } Wav;

static long le(const unsigned char *b, int n) {
	long v = 0;
	while (n--) v = (v << 8) | b[n];
	return v;
}

static int readWav(FILE *f, Wav *w) {
	unsigned char h[16];
	long size;
	memset(w, 0, sizeof *w);
	if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return 0;
	while (fread(h, 1, 8, f) == 8) {
		size = le(h + 4, 4);
		if (!memcmp(h, "data", 4)) {
			w->dataOffset = ftell(f);
			w->dataBytes = size;
			return w->channels > 0 && w->rate > 0 && w->bits > 0;
		}
		if (!memcmp(h, "fmt ", 4)) {
			if (size < 16 || fread(h, 1, 16, f) != 16) return 0;
			w->channels = le(h + 2, 2);
			w->rate = le(h + 4, 4);
			w->bits = le(h + 14, 2);
			size -= 16;
		}
		fseek(f, size + (size & 1), SEEK_CUR);
	}
	return 0;
}

static int frameBytes(const Wav *w) {
	return w->channels * ((w->bits + 7) / 8);
}

static double wavSeconds(const Wav *w) {
	return (double) (w->dataBytes / frameBytes(w)) / w->rate;
}

/* Writes a 16-bit PCM WAV of silence */
static void writeWav(FILE *f, long frames, int rate, int channels) {
	static const char zeros[4096];
	unsigned char h[44];
	long data = frames * channels * 2, fields[] = {data + 36, 16, 1 | (channels << 16), rate, rate * channels * 2,
		(channels * 2) | (16 << 16), data};
	int offsets[] = {4, 16, 20, 24, 28, 32, 40}, i, k;
	memcpy(h, "RIFF....WAVEfmt ....................data....", 44);
	for (i = 0; i < 7; i++)
		for (k = 0; k < 4; k++) h[offsets[i] + k] = (unsigned char) (fields[i] >> (8 * k));
	fwrite(h, 1, 44, f);
	for (; data > 0; data -= sizeof zeros) fwrite(zeros, 1, data < (long) sizeof zeros ? (size_t) data : sizeof zeros, f);
}

//-----------------------------------------------------------------PLAYERS
static Player *player(int idx) {
	return inited && idx >= 0 && idx < numPlayers ? &players[idx] : NULL;
}

static int state(int idx) {
	return (int) get(T_PLAYER, idx, P_STATE);
}

static int oneShot(int idx) {
	int grid = idx / (gridPlayers / 2);
	return grid == 1 || get(T_PLAYER, idx, P_PLAY_MODE) == MODE_ONE_SHOT;
}

static double quantum(int idx) {
	double q = get(T_PLAYER, idx, P_QUANTIZE);
	if (q < 0) q = idx >= gridPlayers / 2 && idx < gridPlayers ? set.drumQuantize : set.globalQuantize;
	return q;
}

/* Beats of one pass of the player */
static double loopBeats(int idx) {
	const Player *p = &players[idx];
	double beats = get(T_PLAYER, idx, P_BEATS);
	if (state(idx) >= REC_WAITON) return set.recordNumBeats;
	if (oneShot(idx) || beats <= 0) return p->durationMs * tempo() / 60000.0;
	return beats;
}

static void setState(JNIEnv *env, int idx, int s) {
	fire(env, T_PLAYER, idx, P_STATE, s);
	if (s <= OFF) {
		update(env, T_PLAYER, idx, P_PERCENT, 0);
		update(env, T_PLAYER, idx, P_STEP, 0);
	}
}

static void play(JNIEnv *env, int idx, int on) {
	Player *p = player(idx);
	int s = state(idx);
	double q = quantum(idx);
	if (!p) return;
	advanceClock(env);
	if (on) {
		if (get(T_PLAYER, idx, P_LOADED) != 1) return;
		if (s == WAITOFF) setState(env, idx, ON);
		if ((s == ON || s == WAITON || s == WAITOFF) && !oneShot(idx)) return;
		if (!clockRunning()) runClock(env, 1);
		if (q > 0) {
			p->due = nextQuantum(q);
			setState(env, idx, WAITON);
		} else {
			p->startBeat = beat;
			setState(env, idx, ON);
		}
	} else if (s == ON && q > 0 && !oneShot(idx)) {
		p->due = nextQuantum(q);
		setState(env, idx, WAITOFF);
	} else if (s == ON || s == WAITON || s == WAITOFF) {
		setState(env, idx, OFF);
	}
}

static void startRecord(JNIEnv *env, int idx, int sequence) {
	Player *p = player(idx);
	if (!p) return;
	advanceClock(env);
	if (!clockRunning()) runClock(env, 1);
	p->sequence = sequence;
	if (sequence && !set.sequenceOverdub) {
		p->nevents = 0;
		quietSet(T_PLAYER, idx, P_BEATS, set.recordNumBeats);
	}
	p->passStart = p->nevents;
	p->due = nextQuantum(RECORD_QUANTUM);
	setState(env, idx, REC_WAITON);
}

static void stopRecord(JNIEnv *env, int idx, int endState) {
	Player *p = player(idx);
	if (!p) return;
	advanceClock(env);
	if (state(idx) == REC_WAITON) {
		setState(env, idx, get(T_PLAYER, idx, P_LOADED) == 1 ? OFF : FREE);
	} else if (state(idx) == REC_ON) {
		p->recBeats = beat - p->startBeat;
		setState(env, idx, endState);
	}
}

/* Runs the player's due transitions and reports its progress */
static void refreshPlayer(JNIEnv *env, int idx) {
	Player *p = &players[idx];
	int s = state(idx);
	double len, pos;
	if ((s == WAITON || s == WAITOFF || s == REC_WAITON) && beat >= p->due) {
		p->startBeat = p->due;
		if (s == REC_WAITON && p->sequence) quietSet(T_PLAYER, idx, P_LOADED, 1);	/* a recorded sequence counts as loaded */
		setState(env, idx, s == WAITON ? ON : s == WAITOFF ? OFF : REC_ON);
	} else if (s == REC_ON && beat >= p->startBeat + set.recordNumBeats) {
		p->recBeats = set.recordNumBeats;
		setState(env, idx, p->sequence ? ON : OFF);
	} else if (s == ON && oneShot(idx) && (beat - p->startBeat) * 60000.0 / tempo() >= p->durationMs) {
		setState(env, idx, OFF);
	}
	s = state(idx);
	len = loopBeats(idx);
	if ((s == ON || s == WAITOFF || s == REC_ON) && len > 0) {
		pos = fmod(beat - p->startBeat, len);
		update(env, T_PLAYER, idx, P_PERCENT, pos / len);
		update(env, T_PLAYER, idx, P_STEP, floor(pos * STEPS_PER_BEAT));
		update(env, T_PLAYER, idx, P_DURATION, (float) (pos / len));
	}
}

JNIEXPORT jint FN(RLPlayer, loadSample)(JNIEnv *env, jobject self, jint idx, jstring path) {
	Player *p = player(idx);
	const char *file;
	FILE *f = NULL;
	Wav w;
	int empty;
	if (!p) return -1;
	file = (*env)->GetStringUTFChars(env, path, NULL);
	empty = !*file;
	if (!empty && (f = fopen(file, "rb"))) {
		snprintf(p->path, sizeof p->path, "%s", file);
		p->durationMs = readWav(f, &w) ? wavSeconds(&w) * 1000 : 0;
		p->sequence = 0;
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!f) {
		setState(env, idx, FREE);
		fire(env, T_PLAYER, idx, P_LOADED, 0);
		return empty ? 0 : -1;
	}
	setState(env, idx, OFF);
	fire(env, T_PLAYER, idx, P_LOADED, 1);
	return 0;
}

static int ordinal(JNIEnv *env, jobject e) {
	return (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "ordinal", "()I"));
}

JNIEXPORT jint FN(RLPlayer, getWaveform)(JNIEnv *env, jobject self, jint idx, jfloatArray out, jdouble start, jdouble len) {
	Player *p = player(idx);
	int n = (*env)->GetArrayLength(env, out), k, c, b;
	long frames, i, end;
	unsigned char buf[64];
	const unsigned char *s;
	float *peaks, v;
	FILE *f;
	Wav w;
	if (!p || !(f = fopen(p->path, "rb"))) return 0;
	if (!readWav(f, &w) || frameBytes(&w) > (int) sizeof buf) {
		fclose(f);
		return 0;
	}
	frames = w.dataBytes / frameBytes(&w);
	fseek(f, w.dataOffset + (long) (start * frames) * frameBytes(&w), SEEK_SET);
	frames = (long) (len * frames);
	b = (w.bits + 7) / 8;
	peaks = (*env)->GetFloatArrayElements(env, out, NULL);
	for (k = 0, i = 0; k < n; k++) {
		peaks[k] = 0;
		for (end = frames * (k + 1) / n; i < end && fread(buf, frameBytes(&w), 1, f) == 1; i++) {
			for (c = 0; c < w.channels; c++) {
				s = buf + c * b;
				v = fabsf(b == 1 ? (s[0] - 128) / 128.0f : (short) (s[b - 2] | s[b - 1] << 8) / 32768.0f);
				if (v > peaks[k]) peaks[k] = v;
			}
		}
	}
	(*env)->ReleaseFloatArrayElements(env, out, peaks, 0);
	fclose(f);
	return n;
}

JNIEXPORT jboolean FN(RLPlayer, saveSample)(JNIEnv *env, jobject self, jint idx, jstring path) {
	Player *p = player(idx);
	const char *file;
	FILE *f;
	if (!p) return JNI_FALSE;
	file = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(file, "wb");
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!f) return JNI_FALSE;
	writeWav(f, (long) (p->recBeats * 60.0 / tempo() * sampleRate), sampleRate, 2);
	fclose(f);
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(RLPlayer, analyseSample)(JNIEnv *env, jobject self, jstring path, jfloat bpm, jfloatArray results) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(file, "rb");
	Wav w;
	int ok = f && readWav(f, &w);
	float r[4];
	if (f) fclose(f);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!ok) return JNI_FALSE;
	r[0] = bpm > 0 ? bpm : (float) tempo();	/* no audio analysis: a detect request gets the current tempo */
	r[2] = (float) wavSeconds(&w);
	r[1] = roundf(r[2] * r[0] / 60);
	r[3] = (float) w.rate;
	(*env)->SetFloatArrayRegion(env, results, 0, 4, r);
	return JNI_TRUE;
}

JNIEXPORT void FN(RLPlayer, cutSample)(JNIEnv *env, jobject self, jint idx, jboolean isStart, jfloat value) {
	fire(env, T_PLAYER, idx, isStart ? P_CUT_START : P_CUT_END, value);
}

JNIEXPORT void FN(RLPlayer, snapEnd)(JNIEnv *env, jobject self, jint idx, jboolean up) {
	double beats = get(T_PLAYER, idx, P_BEATS), end;
	if (beats <= 0) return;
	end = get(T_PLAYER, idx, P_END) + (up ? 1 : -1) / beats;
	fire(env, T_PLAYER, idx, P_END, (float) fmin(1, fmax(get(T_PLAYER, idx, P_START), end)));
}

JNIEXPORT void FN(RLPlayer, computeBeats)(JNIEnv *env, jobject self, jint idx) {
	Player *p = player(idx);
	double beats = get(T_PLAYER, idx, P_BEATS), bpm = get(T_PLAYER, idx, P_BPM);
	if (!p) return;
	if (beats <= 0) beats = round(p->durationMs / 60000.0 * (bpm > 0 ? bpm : tempo()));
	fire(env, T_PLAYER, idx, P_BEATS, beats);
}

JNIEXPORT jlong FN(RLPlayer, getDurationInMs)(JNIEnv *env, jobject self, jint idx) {
	Player *p = player(idx);
	return p && get(T_PLAYER, idx, P_LOADED) == 1 ? (jlong) p->durationMs : -1;
}

JNIEXPORT jint FN(RLPlayer, getPlayerState)(JNIEnv *env, jobject self, jint idx) {
	return player(idx) ? state(idx) : FREE;
}

JNIEXPORT void FN(RLPlayer, forceState)(JNIEnv *env, jobject self, jint idx, jint s) {
	if (get(T_PLAYER, idx, P_LOADED) == 1) setState(env, idx, s);
}

JNIEXPORT void FN(RLPlayer, setState)(JNIEnv *env, jobject self, jint idx, jboolean on) {
	play(env, idx, on);
}

JNIEXPORT void FN(RLPlayer, toggleState)(JNIEnv *env, jobject self, jint idx) {
	int s = state(idx);
	play(env, idx, !((s == ON || s == WAITON) && !oneShot(idx)));
}

JNIEXPORT void FN(RLPlayer, setRecordState)(JNIEnv *env, jobject self, jint idx, jboolean on) {
	if (on) startRecord(env, idx, 0);
	else stopRecord(env, idx, OFF);
}

JNIEXPORT void FN(RLPlayer, setParamInt)(JNIEnv *env, jobject self, jint idx, jobject param, jint value) {
	fire(env, T_PLAYER, idx, intParam[ordinal(env, param)], value);
}

JNIEXPORT void FN(RLPlayer, setParamFloat)(JNIEnv *env, jobject self, jint idx, jobject param, jfloat value) {
	fire(env, T_PLAYER, idx, floatParam[ordinal(env, param)], value);
}

JNIEXPORT void FN(RLPlayer, moveADSRValue)(JNIEnv *env, jobject self, jint idx, jobject param, jfloat value) {
	fire(env, T_PLAYER, idx, floatParam[ordinal(env, param)], value);
}

JNIEXPORT void FN(RLPlayer, setParams)(JNIEnv *env, jobject self, jint idx, jfloatArray floats, jintArray ints) {
	float f[14];
	jint n[7];
	int i;
	(*env)->GetFloatArrayRegion(env, floats, 0, 14, f);
	(*env)->GetIntArrayRegion(env, ints, 0, 7, n);
	for (i = 0; i < 14; i++) fire(env, T_PLAYER, idx, floatParam[i], f[i]);
	for (i = 0; i < 7; i++) fire(env, T_PLAYER, idx, intParam[i], n[i]);
}

JNIEXPORT void FN(RLPlayer, setTrackIdx)(JNIEnv *env, jobject self, jint idx, jint track) {
	if (player(idx)) players[idx].track = track;
}

JNIEXPORT void FN(RLPlayer, setTimeStretch)(JNIEnv *env, jobject self, jint idx, jboolean on) {
	if (player(idx)) players[idx].timeStretch = on;
}

JNIEXPORT void FN(RLPlayer, selectPlayer)(JNIEnv *env, jobject self, jint idx) {
	set.selectedPlayer = idx;
}

//-----------------------------------------------------------------SEQUENCES
static void writeSequence(JNIEnv *env, jstring path, double beats, const Player *p) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(file, "w");
	int i;
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!f) return;
	fprintf(f, "beats %g\n", beats);
	for (i = 0; p && i < p->nevents; i++) fprintf(f, "%d %d %.3f\n", p->events[i].target, p->events[i].up, p->events[i].tick);
	fclose(f);
}

JNIEXPORT void FN(RLEngine, createSequence)(JNIEnv *env, jobject self, jdouble beats, jstring path) {
	writeSequence(env, path, beats, NULL);
}

JNIEXPORT void FN(RLEngine, saveEventSequence)(JNIEnv *env, jobject self, jint idx, jstring path) {
	if (player(idx)) writeSequence(env, path, get(T_PLAYER, idx, P_BEATS), &players[idx]);
}

JNIEXPORT void FN(RLEngine, loadEventSequence)(JNIEnv *env, jobject self, jint idx, jstring path) {
	Player *p = player(idx);
	const char *file;
	FILE *f;
	double beats = -1;
	Event e;
	if (!p) return;
	file = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(file, "r");
	if (f && fscanf(f, "beats %lf", &beats) == 1) {
		snprintf(p->path, sizeof p->path, "%s", file);
		p->sequence = 1;
		for (p->nevents = 0; p->nevents < MAX_EVENTS && fscanf(f, "%d %d %lf", &e.target, &e.up, &e.tick) == 3; p->nevents++)
			p->events[p->nevents] = e;
		p->passStart = p->nevents;
		p->durationMs = beats * 60000.0 / tempo();
		quietSet(T_PLAYER, idx, P_BEATS, beats);
	}
	if (f) fclose(f);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (beats < 0) {
		fire(env, T_PLAYER, idx, P_LOADED, 0);
		return;
	}
	setState(env, idx, OFF);
	fire(env, T_PLAYER, idx, P_LOADED, 1);
}

JNIEXPORT void FN(RLEngine, unloadEventSequence)(JNIEnv *env, jobject self, jint idx) {
	if (!player(idx)) return;
	players[idx].nevents = players[idx].passStart = 0;
	setState(env, idx, FREE);
	fire(env, T_PLAYER, idx, P_LOADED, 0);
}

JNIEXPORT void FN(RLEngine, startEventRecording)(JNIEnv *env, jobject self, jint idx) {
	startRecord(env, idx, 1);
}

JNIEXPORT void FN(RLEngine, stopEventRecording)(JNIEnv *env, jobject self, jint idx, jboolean stopPlayback) {
	stopRecord(env, idx, stopPlayback ? OFF : ON);
}

JNIEXPORT jboolean FN(RLEngine, isEventRecording)(JNIEnv *env, jobject self, jint idx) {
	return player(idx) && players[idx].sequence && state(idx) >= REC_WAITON;
}

/* A pad touched while a sequence records: stored at its tick in the sequence; a gate pad ends on release */
JNIEXPORT void FN(RLEngine, trackEvent)(JNIEnv *env, jobject self, jint target, jint up) {
	int i;
	Player *p;
	advanceClock(env);
	for (i = 0; i < numPlayers; i++) {
		p = &players[i];
		if (p->sequence && state(i) == REC_ON && p->nevents < MAX_EVENTS) {
			p->events[p->nevents].target = target;
			p->events[p->nevents].up = up;
			p->events[p->nevents++].tick = fmod(beat - p->startBeat, set.recordNumBeats) * TICKS_PER_BEAT;
			update(env, T_ENGINE, 0, E_UNDO_POSSIBLE, 1);
		}
	}
	if (up && get(T_PLAYER, target, P_PLAY_MODE) == MODE_GATE) play(env, target, 0);
}

JNIEXPORT void FN(RLEngine, undoLastSequence)(JNIEnv *env, jobject self, jint idx) {
	if (player(idx)) players[idx].nevents = players[idx].passStart;
	fire(env, T_ENGINE, 0, E_UNDO_POSSIBLE, 0);
}

JNIEXPORT void FN(RLEngine, clearSequence)(JNIEnv *env, jobject self, jint idx, jboolean following) {
	if (player(idx)) players[idx].nevents = players[idx].passStart = 0;
}

/* Hands the sequence's events to RLEngine.timedEventReceived in time order */
JNIEXPORT void FN(RLEngine, parseTimedEventsInSequence)(JNIEnv *env, jobject self, jint idx) {
	static Event sorted[MAX_EVENTS];
	Player *p = player(idx);
	Event e;
	int i, j;
	if (!p) return;
	for (i = 0; i < p->nevents; i++) {
		e = p->events[i];
		for (j = i; j > 0 && sorted[j - 1].tick > e.tick; j--) sorted[j] = sorted[j - 1];
		sorted[j] = e;
	}
	for (i = 0; i < p->nevents && !(*env)->ExceptionCheck(env); i++)
		(*env)->CallVoidMethod(env, self, timedEventReceived, sorted[i].target, sorted[i].up, sorted[i].tick);
}

//-----------------------------------------------------------------TRACKS
JNIEXPORT void FN(RLTrack, selectFx)(JNIEnv *env, jobject self, jint t, jobject type) {
	if (slot(T_TRACK, t, 0) >= 0) tracks[t].fx = ordinal(env, type);
}

JNIEXPORT void FN(RLTrack, enableFx)(JNIEnv *env, jobject self, jint t, jboolean on) {
	fire(env, T_TRACK, t, K_FX_ENABLED, on);
}

JNIEXPORT void FN(RLTrack, setFxParam)(JNIEnv *env, jobject self, jint t, jfloat x, jfloat y) {
	fireXY(env, T_TRACK, t, K_FX_PARAM, x, y);
}

JNIEXPORT void FN(RLTrack, setParam)(JNIEnv *env, jobject self, jint t, jobject param, jfloat value) {
	int k = trackParam[ordinal(env, param)];
	fire(env, T_TRACK, t, k, k == K_MUTE ? value > 0 : value);
}

JNIEXPORT void FN(RLTrack, setRoll)(JNIEnv *env, jobject self, jint t, jboolean on, jfloat value) {
	if (slot(T_TRACK, t, 0) < 0) return;
	tracks[t].roll = on;
	tracks[t].rollValue = value;
}

//-----------------------------------------------------------------MASTER RECORDER
JNIEXPORT jint FN(RLRecorder, startRecording)(JNIEnv *env, jobject self, jstring name) {
	char path[1100];
	const char *file;
	if (recFile) return 0;
	file = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(path, sizeof path, "%s/%s", recordDir, file);
	(*env)->ReleaseStringUTFChars(env, name, file);
	if (!(recFile = fopen(path, "wb"))) return 1;
	recStartMs = nowMs(env);
	fire(env, T_RECORDER, 0, R_DURATION, 0);
	fire(env, T_RECORDER, 0, R_STATE, 1);
	return 0;
}

/* Writes the recording, as long as it lasted */
JNIEXPORT void FN(RLRecorder, stopRecording)(JNIEnv *env, jobject self) {
	double ms;
	if (!recFile) return;
	ms = nowMs(env) - recStartMs;
	writeWav(recFile, (long) (ms * sampleRate / 1000), sampleRate, 2);
	fclose(recFile);
	recFile = NULL;
	fire(env, T_RECORDER, 0, R_DURATION, ms / 1000);
	fire(env, T_RECORDER, 0, R_STATE, 0);
}

//-----------------------------------------------------------------ENGINE
static void shutdownEngine(JNIEnv *env) {
	int i;
	if (!inited) return;
	for (i = 0; i < nregs; i++)
		if (regs[i].target) (*env)->DeleteGlobalRef(env, regs[i].target);
	if (recFile) fclose(recFile);
	recFile = NULL;
	(*env)->DeleteGlobalRef(env, clockClass);
	free(vals);
	free(regs);
	free(players);
	free(tracks);
	inited = nregs = nnotes = 0;
}

JNIEXPORT jboolean FN(RLEngine, initialize)(JNIEnv *env, jobject self, jint bufferSize, jint rate, jint numCols, jint numRows,
		jstring dir, jboolean recordGranted, jboolean enableEqualizer, jboolean lowLatency) {
	const char *d;
	int i, numSlots;
	shutdownEngine(env);
	mainThread = pthread_self();
	sampleRate = rate;
	cols = numCols;
	gridPlayers = 2 * numCols * numRows;
	numPlayers = gridPlayers + numCols;
	base[T_PLAYER] = numParams[T_ENGINE];
	base[T_TRACK] = base[T_PLAYER] + numParams[T_PLAYER] * numPlayers;
	base[T_RECORDER] = base[T_TRACK] + numParams[T_TRACK] * cols;
	numSlots = base[T_RECORDER] + numParams[T_RECORDER];
	maxRegs = 2 * numSlots;
	vals = calloc(numSlots, sizeof *vals);
	regs = calloc(maxRegs, sizeof *regs);
	players = calloc(numPlayers, sizeof *players);
	tracks = calloc(cols, sizeof *tracks);
	clockClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/SystemClock"));
	uptimeMillis = (*env)->GetStaticMethodID(env, clockClass, "uptimeMillis", "()J");
	timedEventReceived = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "timedEventReceived", "(IID)V");
	recordDir[0] = 0;
	if (dir) {
		d = (*env)->GetStringUTFChars(env, dir, NULL);
		snprintf(recordDir, sizeof recordDir, "%s", d);
		(*env)->ReleaseStringUTFChars(env, dir, d);
	}
	inited = 1;
	memset(&set, 0, sizeof set);
	set.globalQuantize = 1;
	set.recordNumBeats = 4;
	beat = 0;
	lastMs = nowMs(env);
	quietSet(T_ENGINE, 0, E_TEMPO, 120);
	quietSet(T_ENGINE, 0, E_FOLLOW_NEXT, -1);
	for (i = 0; i < numPlayers; i++) {
		players[i].track = i < gridPlayers ? i % cols : i - gridPlayers;
		quietSet(T_PLAYER, i, P_STATE, FREE);
		quietSet(T_PLAYER, i, P_GAIN, 1);
		quietSet(T_PLAYER, i, P_PAN, 0.5);
		quietSet(T_PLAYER, i, P_END, 1);
		quietSet(T_PLAYER, i, P_DECAY, 0.5);
		quietSet(T_PLAYER, i, P_SUSTAIN, 1);
		quietSet(T_PLAYER, i, P_CUT_END, 1);
	}
	for (i = 0; i < cols; i++) {
		quietSet(T_TRACK, i, K_VOLUME, 1);
		quietSet(T_TRACK, i, K_FILTER, 0.5);
		quietSet(T_TRACK, i, K_EQ_LOW, 0.5);
		quietSet(T_TRACK, i, K_EQ_MID, 0.5);
		quietSet(T_TRACK, i, K_EQ_HIGH, 0.5);
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(RLEngine, shutdown)(JNIEnv *env, jobject self) {
	shutdownEngine(env);
	return JNI_TRUE;
}

/* Every frame on the main thread: deliveries made on other threads, due transitions, time-synced listeners */
JNIEXPORT void FN(RLEngine, refreshAllListeners)(JNIEnv *env, jobject self) {
	int i, t, n;
	double level, masterLevel = 0;
	Reg r;
	Val val;
	if (!inited) return;
	advanceClock(env);
	pthread_mutex_lock(&notesLock);
	n = nnotes;
	memcpy(delivering, notes, n * sizeof *notes);
	nnotes = 0;
	pthread_mutex_unlock(&notesLock);
	for (i = 0; i < n; i++) deliver(env, delivering[i].slot, delivering[i].reg, &delivering[i].val);
	for (i = 0; i < numPlayers; i++) refreshPlayer(env, i);
	for (t = 0; t < cols; t++) {
		level = 0;
		for (i = 0; i < numPlayers; i++)
			if (players[i].track == t && (state(i) == ON || state(i) == WAITOFF) && !get(T_TRACK, t, K_MUTE))
				level = get(T_TRACK, t, K_VOLUME);
		update(env, T_TRACK, t, K_VU, level);
		masterLevel = fmax(masterLevel, level);
	}
	update(env, T_ENGINE, 0, E_VU, masterLevel);
	update(env, T_ENGINE, 0, E_CLOCK_STEP, floor(beat * STEPS_PER_BEAT));
	if (recFile) update(env, T_RECORDER, 0, R_DURATION, (lastMs - recStartMs) / 1000);
	for (i = 0; i < nregs; i++) {
		r = regs[i];
		if (!r.target || !r.synced) continue;
		val = vals[r.slot];
		call(env, &r, &val);
	}
}

JNIEXPORT void FN(RLEngine, wakeTimeSyncedNotificationSenders)(JNIEnv *env, jobject self, jlongArray senders, jint tickIdx) {
}

JNIEXPORT jint FN(RLEngine, numStepsPerBeat)(JNIEnv *env, jclass cls) {
	return STEPS_PER_BEAT;
}

JNIEXPORT jdouble FN(RLEngine, numSequenceTicksPerBeat)(JNIEnv *env, jclass cls) {
	return TICKS_PER_BEAT;
}

JNIEXPORT void FN(RLEngine, setTempo)(JNIEnv *env, jobject self, jdouble bpm, jboolean useSampleRate) {
	advanceClock(env);
	fire(env, T_ENGINE, 0, E_TEMPO, bpm);
}

JNIEXPORT jboolean FN(RLEngine, setClockState)(JNIEnv *env, jobject self, jboolean playing) {
	runClock(env, playing);
	return playing;
}

JNIEXPORT void FN(RLEngine, setPlayFollow)(JNIEnv *env, jobject self, jboolean on) {
	fire(env, T_ENGINE, 0, E_PLAYFOLLOW_ENABLED, on);
}

JNIEXPORT jboolean FN(RLEngine, getPlayFollow)(JNIEnv *env, jobject self) {
	return get(T_ENGINE, 0, E_PLAYFOLLOW_ENABLED) != 0;
}

JNIEXPORT jint FN(RLEngine, getPlayFollowSelectedPlayerState)(JNIEnv *env, jobject self) {
	return -1;
}

JNIEXPORT jint FN(RLEngine, getPlayFollowSelectedPlayerIndex)(JNIEnv *env, jobject self) {
	return -1;
}

JNIEXPORT void FN(RLEngine, setFloatParam)(JNIEnv *env, jobject self, jobject param, jfloat value) {
	fire(env, T_ENGINE, 0, E_SNAP_EDIT_BEAT, value);
}

JNIEXPORT void FN(RLEngine, selectFx)(JNIEnv *env, jobject self, jobject type) {
	set.fx = ordinal(env, type);
}

JNIEXPORT void FN(RLEngine, enableFx)(JNIEnv *env, jobject self, jboolean on) {
	fire(env, T_ENGINE, 0, E_FX_ENABLED, on);
}

JNIEXPORT void FN(RLEngine, setFxParam)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
	fireXY(env, T_ENGINE, 0, E_FX_PARAM, x, y);
}

JNIEXPORT void FN(RLEngine, setRoll)(JNIEnv *env, jobject self, jboolean on, jfloat value) {
	set.roll = on;
	set.rollValue = value;
}

JNIEXPORT void FN(RLEngine, startPatternWithStarBeat)(JNIEnv *env, jobject self, jint idx, jdouble startBeat) {
	play(env, idx, 1);
}

JNIEXPORT jint FN(RLEngine, patternPlayerIndex)(JNIEnv *env, jobject self) {
	return -1;
}

JNIEXPORT jdouble FN(RLEngine, getStartBeat)(JNIEnv *env, jobject self, jint idx) {
	return 0;
}

JNIEXPORT void FN(RLEngine, resetPatternPlayer)(JNIEnv *env, jobject self) {
}

JNIEXPORT void FN(RLEngine, toggleSelectedSequencePlayState)(JNIEnv *env, jobject self, jboolean tapToPlay) {
}

#define STORE(name, jtype, field) \
	JNIEXPORT void FN(RLEngine, name)(JNIEnv *env, jobject self, jtype value) { set.field = value; }
STORE(setQuantizePatternPlayer, jfloat, patternQuantize)
STORE(setRecordQuantizeValue, jdouble, recordQuantize)
STORE(setMpcMode, jboolean, mpcMode)
STORE(setRecordSequenceOverdub, jboolean, sequenceOverdub)
STORE(setRecordOverdubOn, jboolean, recordOverdub)
STORE(setRecordNumBeats, jint, recordNumBeats)
STORE(setOneShotRetriggerMode, jboolean, oneShotRetrigger)
STORE(activateRecord, jboolean, recordActive)
STORE(setGlobalQuantize, jfloat, globalQuantize)
STORE(setGlobalDrumQuantize, jfloat, drumQuantize)
STORE(onBackground, jboolean, background)
STORE(setMetronomeState, jboolean, metronome)
STORE(setMetronomeVolume, jfloat, metronomeVolume)
STORE(enableABLink, jboolean, ablEnabled)
STORE(setABLinkQuantum, jint, ablQuantum)
STORE(setABLinkLatency, jdouble, ablLatency)
STORE(setHQRecording, jboolean, hqRecording)
STORE(setHQLimiter, jboolean, hqLimiter)

JNIEXPORT void FN(RLEngine, setMetronomeFiles)(JNIEnv *env, jobject self, jstring bigFile, jstring smallFile) {
}
