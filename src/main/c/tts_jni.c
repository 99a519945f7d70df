/*
 * tts-jni: the native phonemizer behind com.fenrelio.tts.Engine, over libespeak-ng.
 * espeak-ng keeps global state and is not thread-safe, so every call holds one lock.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <espeak-ng/espeak_ng.h>
#include <espeak-ng/speak_lib.h>

/* espeak-ng's clause codes: pause | intonation | clause type. */
#define CLAUSE_TYPE_EOF      0x00010000
#define CLAUSE_TYPE_CLAUSE   0x00040000
#define CLAUSE_TYPE_SENTENCE 0x00080000
#define CLAUSE_NONE          0x00004000
#define CLAUSE_PERIOD        (40 | CLAUSE_TYPE_SENTENCE)
#define CLAUSE_EOF           (40 | CLAUSE_TYPE_SENTENCE | CLAUSE_TYPE_EOF)
#define CLAUSE_QUESTION      (40 | 0x2000 | CLAUSE_TYPE_SENTENCE)
#define CLAUSE_EXCLAMATION   (45 | 0x3000 | CLAUSE_TYPE_SENTENCE)
#define CLAUSE_COMMA         (20 | 0x1000 | CLAUSE_TYPE_CLAUSE)
#define CLAUSE_COLON         (30 | CLAUSE_TYPE_CLAUSE)
#define CLAUSE_SEMICOLON     (30 | 0x1000 | CLAUSE_TYPE_CLAUSE)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/*
 * espeak-ng 1.51 has no espeak_TextToPhonemesWithTerminator, so the terminator of the clause in
 * bytes [start, end) is derived from its input: espeak reads one character past the clause, so the
 * scan goes back over letters, digits and blanks to the punctuation that ended it. A clause that
 * ends the text without punctuation gives CLAUSE_EOF.
 */
static int clause_terminator(const char *text, long start, long end, int atEnd, char *punct) {
    long i = end - 1;
    while (i >= start) {
        unsigned char c = (unsigned char)text[i];
        if (!(c >= 0x80 || c == ' ' || c == '\t' || c == '\n' || c == '\r'
              || (c >= '0' && c <= '9') || ((c | 0x20) >= 'a' && (c | 0x20) <= 'z'))) break;
        i--;
    }
    *punct = i >= start ? text[i] : 0;
    switch (*punct) {
        case '.': return CLAUSE_PERIOD;
        case '?': return CLAUSE_QUESTION;
        case '!': return CLAUSE_EXCLAMATION;
        case ',': return CLAUSE_COMMA;
        case ':': return CLAUSE_COLON;
        case ';': return CLAUSE_SEMICOLON;
    }
    *punct = 0;
    return atEnd ? CLAUSE_EOF : CLAUSE_NONE;
}

/*
 * Phonemizes one clause of `text` from byte `offset` into *out (malloc'd) and returns the offset
 * where espeak stopped: the end of the text once espeak has consumed it (or made no progress).
 */
static long phonemize_clause(const char *text, long offset, int flags, char **out, int *atEnd) {
    const void *p = text + offset;
    const char *ph = espeak_TextToPhonemes(&p, espeakCHARS_UTF8, flags);
    *out = strdup(ph ? ph : "");
    *atEnd = p == NULL || *(const char *)p == 0 || (const char *)p <= text + offset;
    return *atEnd ? (long)strlen(text) : (long)((const char *)p - text);
}

/* The espeak-ng output mode for espeak's audio output type `mask`: 1 (retrieval) and 2 (synchronous)
 * both give synchronous output; the library plays its audio itself, so no other mode is offered. */
JNIEXPORT jint JNICALL Java_com_fenrelio_tts_Engine_phonemes_1number(JNIEnv *env, jobject self, jint mask) {
    return mask == 1 || mask == 2 ? ENOUTPUT_MODE_SYNCHRONOUS : -1;
}

/* Initializes espeak-ng with its data at dataPath; 0 on success, espeak-ng's status otherwise. */
JNIEXPORT jint JNICALL Java_com_fenrelio_tts_Engine_phoneme_1Initialize(JNIEnv *env, jobject self,
        jint phonemeSet, jint bufferLen, jstring dataPath, jint options) {
    if (phonemeSet < 0) return -1;
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    pthread_mutex_lock(&lock);
    espeak_ng_InitializePath(path);
    espeak_ng_ERROR_CONTEXT context = NULL;
    espeak_ng_STATUS status = espeak_ng_Initialize(&context);
    if (status != ENS_OK) {
        espeak_ng_PrintStatusCodeMessage(status, stderr, context);
        espeak_ng_ClearErrorContext(&context);
    } else {
        status = espeak_ng_InitializeOutput(phonemeSet, bufferLen, NULL);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    return status;
}

/* Selects the espeak-ng voice named `lang`, else the voice for the language tag ("en-GB"); 0 on success. */
JNIEXPORT jint JNICALL Java_com_fenrelio_tts_Engine_phoneme_1language(JNIEnv *env, jobject self, jstring lang) {
    const char *name = (*env)->GetStringUTFChars(env, lang, NULL);
    pthread_mutex_lock(&lock);
    espeak_ng_STATUS status = espeak_ng_SetVoiceByName(name);
    if (status != ENS_OK) {
        espeak_VOICE selector;
        memset(&selector, 0, sizeof(selector));
        selector.languages = name;
        status = espeak_ng_SetVoiceByProperties(&selector);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, lang, name);
    return status;
}

/* One clause of the zero-terminated UTF-8 text in a direct buffer -> PhonemeStep, or null at its end. */
JNIEXPORT jobject JNICALL Java_com_fenrelio_tts_Engine_phonemeTextToPhonemePunctStep(JNIEnv *env, jobject self,
        jobject bytes, jint offset, jint withPunctuation, jint flags) {
    const char *text = (*env)->GetDirectBufferAddress(env, bytes);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, bytes);
    if (text == NULL || offset < 0 || offset >= capacity || memchr(text, 0, capacity) == NULL) return NULL;
    if (text[offset] == 0) return NULL;

    char *ph, punct;
    int atEnd;
    pthread_mutex_lock(&lock);
    long newOffset = phonemize_clause(text, offset, flags, &ph, &atEnd);
    pthread_mutex_unlock(&lock);
    int terminator = clause_terminator(text, offset, newOffset, atEnd, &punct);

    jclass cls = (*env)->FindClass(env, "com/fenrelio/tts/PhonemeStep");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;II)V");
    jstring out = (*env)->NewStringUTF(env, ph);
    free(ph);
    return (*env)->NewObject(env, cls, ctor, out, (jint)newOffset, (jint)terminator);
}

/* The whole text's phonemes, each clause followed by its punctuation when withPunctuation != 0. */
JNIEXPORT jstring JNICALL Java_com_fenrelio_tts_Engine_phoneme_1text_1to_1phoneme_1punct(JNIEnv *env, jobject self,
        jstring jtext, jint withPunctuation, jint flags) {
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    size_t len = 0, cap = 256;
    char *result = malloc(cap);
    result[0] = 0;
    long offset = 0;
    int atEnd = text[0] == 0;
    while (!atEnd) {
        char *ph, punct;
        pthread_mutex_lock(&lock);
        long end = phonemize_clause(text, offset, flags, &ph, &atEnd);
        pthread_mutex_unlock(&lock);
        clause_terminator(text, offset, end, atEnd, &punct);
        size_t n = strlen(ph);
        if (len + n + 2 > cap) {
            while (len + n + 2 > cap) cap *= 2;
            result = realloc(result, cap);
        }
        memcpy(result + len, ph, n);
        len += n;
        if (withPunctuation && punct) result[len++] = punct;
        result[len] = 0;
        free(ph);
        offset = end;
    }
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    jstring out = (*env)->NewStringUTF(env, result);
    free(result);
    return out;
}
