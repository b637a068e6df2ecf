// JNI side of com.evvalia.ffcodec.WebRtcDsp: echo cancelling, gain control and noise suppression
// of 16-bit mono PCM at 8 or 16 kHz, with webrtc-audio-processing 0.3 (webrtc::AudioProcessing).
// Near-end audio goes through in 10 ms frames, delayed by one frame so run() returns every byte.
#include <jni.h>
#include <mutex>
#include <string>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_evvalia_ffcodec_WebRtcDsp_##name

using webrtc::AudioProcessing;

struct Dsp {
    std::mutex lock;            // render() and run() come from the play and capture threads
    int aec = 0, agc = 0, ns = 0, nsMode = 1;
    AudioProcessing *apm = nullptr;
    int rate = 0, delay = 0;
    std::string nearIn, nearOut, farIn;
    webrtc::AudioFrame frame;
};

// Feeds whole 10 ms frames from q to the far-end (render) or near-end side; returns the output.
static std::string process(Dsp *d, std::string &q, bool render)
{
    size_t bytes = d->rate / 100 * 2;
    std::string out;
    for (; q.size() >= bytes; q.erase(0, bytes)) {
        d->frame.UpdateFrame(0, 0, (const int16_t *) q.data(), bytes / 2, d->rate,
                             webrtc::AudioFrame::kNormalSpeech, webrtc::AudioFrame::kVadUnknown, 1);
        if (render) {
            d->apm->ProcessReverseStream(&d->frame);
        } else {
            d->apm->set_stream_delay_ms(d->delay);
            d->apm->ProcessStream(&d->frame);
            out.append((const char *) d->frame.data_, bytes);
        }
    }
    return out;
}

static void stopDsp(Dsp *d)
{
    delete d->apm;
    d->apm = nullptr;
    d->nearIn.clear();
    d->nearOut.clear();
    d->farIn.clear();
}

JNI(jlong, initNative)(JNIEnv *, jobject)
{
    return (jlong) new Dsp();
}

JNI(void, uninitNative)(JNIEnv *, jobject, jlong h)
{
    if (h) {
        stopDsp((Dsp *) h);
        delete (Dsp *) h;
    }
}

JNI(void, setAECNative)(JNIEnv *, jobject, jlong h, jint open)
{
    if (h) ((Dsp *) h)->aec = open;
}

JNI(void, setAGCNative)(JNIEnv *, jobject, jlong h, jint open)
{
    if (h) ((Dsp *) h)->agc = open;
}

JNI(void, setNSNative)(JNIEnv *, jobject, jlong h, jint open, jint mode)
{
    if (h) {
        ((Dsp *) h)->ns = open;
        ((Dsp *) h)->nsMode = mode < 0 ? 0 : mode > 3 ? 3 : mode;
    }
}

JNI(jint, startNative)(JNIEnv *, jobject, jlong h, jint sampleRate, jint delayMs)
{
    Dsp *d = (Dsp *) h;
    if (!d || (sampleRate != 8000 && sampleRate != 16000)) return -1;
    std::lock_guard<std::mutex> g(d->lock);
    stopDsp(d);
    webrtc::Config config;
    config.Set<webrtc::ExtendedFilter>(new webrtc::ExtendedFilter(true));
    config.Set<webrtc::DelayAgnostic>(new webrtc::DelayAgnostic(true));
    d->apm = AudioProcessing::Create(config);
    if (!d->apm || d->apm->Initialize(sampleRate, sampleRate, sampleRate, AudioProcessing::kMono,
                                      AudioProcessing::kMono, AudioProcessing::kMono) != 0) {
        stopDsp(d);
        return -1;
    }
    d->apm->high_pass_filter()->Enable(true);
    d->apm->echo_cancellation()->set_suppression_level(webrtc::EchoCancellation::kHighSuppression);
    d->apm->echo_cancellation()->Enable(d->aec != 0);
    d->apm->gain_control()->set_mode(webrtc::GainControl::kAdaptiveDigital);
    d->apm->gain_control()->Enable(d->agc != 0);
    d->apm->noise_suppression()->set_level((webrtc::NoiseSuppression::Level) d->nsMode);
    d->apm->noise_suppression()->Enable(d->ns != 0);
    d->rate = sampleRate;
    d->delay = delayMs;
    d->nearOut.assign(sampleRate / 100 * 2, '\0');   // the one-frame delay
    return 0;
}

JNI(void, stopNative)(JNIEnv *, jobject, jlong h)
{
    Dsp *d = (Dsp *) h;
    if (!d) return;
    std::lock_guard<std::mutex> g(d->lock);
    stopDsp(d);
}

JNI(jboolean, isStartedNative)(JNIEnv *, jobject, jlong h)
{
    return h && ((Dsp *) h)->apm;
}

// Far-end (played) PCM, any length; ignored when not started.
JNI(void, renderNative)(JNIEnv *env, jobject, jlong h, jbyteArray data, jint offset, jint len)
{
    Dsp *d = (Dsp *) h;
    if (!d || !data || len <= 0) return;
    std::lock_guard<std::mutex> g(d->lock);
    if (!d->apm) return;
    size_t at = d->farIn.size();
    d->farIn.resize(at + len);
    env->GetByteArrayRegion(data, offset, len, (jbyte *) &d->farIn[at]);
    if (env->ExceptionCheck()) d->farIn.resize(at);
    process(d, d->farIn, true);
}

// Near-end (captured) PCM, any length; always returns a new byte[len], unprocessed when not started.
JNI(jbyteArray, runNative)(JNIEnv *env, jobject, jlong h, jbyteArray data, jint offset, jint len)
{
    Dsp *d = (Dsp *) h;
    if (len < 0) len = 0;
    std::string buf(len, '\0');
    if (data && len > 0) env->GetByteArrayRegion(data, offset, len, (jbyte *) &buf[0]);
    if (env->ExceptionCheck()) return nullptr;
    if (d && len > 0) {
        std::lock_guard<std::mutex> g(d->lock);
        if (d->apm) {
            d->nearIn += buf;
            d->nearOut += process(d, d->nearIn, false);
            buf = d->nearOut.substr(0, len);
            d->nearOut.erase(0, len);
        }
    }
    jbyteArray out = env->NewByteArray(len);
    env->SetByteArrayRegion(out, 0, len, (const jbyte *) buf.data());
    return out;
}
