/* Offline voice for OfflineVoice.synthesize: espeak-ng speaks the text with a US English voice,
 * synchronously, and the samples come back as a WAV file's bytes (16-bit mono PCM). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rate;
static short *samples;
static size_t count, capacity;

static int collect(short *wav, int length, espeak_EVENT *events) {
  (void) events;
  if (wav == NULL || length <= 0) return 0;
  if (count + length > capacity) {
    size_t grown = (count + length) * 2;
    short *larger = realloc(samples, grown * sizeof(short));
    if (larger == NULL) return 1;
    samples = larger;
    capacity = grown;
  }
  memcpy(samples + count, wav, length * sizeof(short));
  count += length;
  return 0;
}

static void put32(unsigned char *at, unsigned int value) {
  for (int i = 0; i < 4; i++) at[i] = (unsigned char) (value >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL Java_dev_local_advancedenglish_OfflineVoice_synthesize(
    JNIEnv *env, jclass type, jstring text) {
  (void) type;
  if (text == NULL) return NULL;
  jbyteArray result = NULL;
  pthread_mutex_lock(&lock);
  if (rate <= 0) {
    rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
    if (rate > 0) espeak_SetSynthCallback(collect);
  }
  const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
  count = 0;
  if (rate > 0 && utf != NULL && espeak_SetVoiceByName("en-us") == EE_OK
      && espeak_Synth(utf, strlen(utf) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL)
          == EE_OK) {
    size_t data = count * 2;
    unsigned char *wave = malloc(44 + data);
    if (wave != NULL) {
      memcpy(wave, "RIFF----WAVEfmt --------------------data----", 44);
      put32(wave + 4, 36 + data);
      put32(wave + 16, 16);
      wave[20] = 1; wave[21] = 0; wave[22] = 1; wave[23] = 0;
      put32(wave + 24, rate);
      put32(wave + 28, rate * 2);
      wave[32] = 2; wave[33] = 0; wave[34] = 16; wave[35] = 0;
      put32(wave + 40, data);
      for (size_t i = 0; i < count; i++) {
        wave[44 + 2 * i] = (unsigned char) (samples[i] & 0xff);
        wave[45 + 2 * i] = (unsigned char) ((samples[i] >> 8) & 0xff);
      }
      result = (*env)->NewByteArray(env, 44 + data);
      if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, 44 + data, (jbyte *) wave);
      free(wave);
    }
  }
  if (utf != NULL) (*env)->ReleaseStringUTFChars(env, text, utf);
  pthread_mutex_unlock(&lock);
  return result;
}
