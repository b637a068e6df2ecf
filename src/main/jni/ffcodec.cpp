// JNI side of com.evvalia.ffcodec: FFCodec, FFAudioDecoder, FFAudioEncoder and FFT, on FFmpeg
// (libavcodec codecs and parsers, libswresample conversion, libavutil av_tx FFT).
// Codec ids are FFmpeg AVCodecIDs; sample formats are AVSampleFormat values.
#include <jni.h>
#include <string.h>
extern "C" {
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/tx.h>
#include <libswresample/swresample.h>
}

#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_evvalia_ffcodec_##cls##_##name

///// helpers /////

struct Buf { uint8_t *p; int len, cap; };

static uint8_t *reserve(Buf *b, int n)  // room for n more bytes at b->p + b->len
{
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->p = (uint8_t *) av_realloc(b->p, b->cap);
    }
    return b->p + b->len;
}

static int getInt(JNIEnv *env, jobject o, const char *f)
{
    return env->GetIntField(o, env->GetFieldID(env->GetObjectClass(o), f, "I"));
}

static void setInt(JNIEnv *env, jobject o, const char *f, int v)
{
    env->SetIntField(o, env->GetFieldID(env->GetObjectClass(o), f, "I"), v);
}

// Copies info.data[offset, offset+len) into a new padded buffer (FFmpeg parsers read past the end).
static uint8_t *readInfo(JNIEnv *env, jobject info, int *len)
{
    jbyteArray a = (jbyteArray) env->GetObjectField(info,
            env->GetFieldID(env->GetObjectClass(info), "data", "[B"));
    *len = getInt(env, info, "len");
    if (!a || *len <= 0) return NULL;
    uint8_t *p = (uint8_t *) av_mallocz(*len + AV_INPUT_BUFFER_PADDING_SIZE);
    env->GetByteArrayRegion(a, getInt(env, info, "offset"), *len, (jbyte *) p);
    if (env->ExceptionCheck()) { av_free(p); return NULL; }
    return p;
}

// Hands the whole buffer to info as a new byte[] and empties it; len 0 when there is nothing.
static int writeInfo(JNIEnv *env, jobject info, Buf *b, int rate, int ch, int fmt)
{
    int n = b ? b->len : 0;
    if (n > 0) {
        jbyteArray a = env->NewByteArray(n);
        env->SetByteArrayRegion(a, 0, n, (jbyte *) b->p);
        env->SetObjectField(info, env->GetFieldID(env->GetObjectClass(info), "data", "[B"), a);
        setInt(env, info, "sampleRate", rate);
        setInt(env, info, "channels", ch);
        setInt(env, info, "format", fmt);
        b->len = 0;
    }
    setInt(env, info, "offset", 0);
    setInt(env, info, "len", n);
    return n;
}

///// FFCodec /////

JNI(jint, FFCodec, getCodec)(JNIEnv *env, jclass, jstring name)
{
    static const struct { const char *name; AVCodecID id; } codecs[] = {
        {"PCMU", AV_CODEC_ID_PCM_MULAW}, {"PCMA", AV_CODEC_ID_PCM_ALAW},
        {"G722", AV_CODEC_ID_ADPCM_G722}, {"MP3", AV_CODEC_ID_MP3},
        {"L16 Mono", AV_CODEC_ID_PCM_S16BE}, {"L16 Stereo", AV_CODEC_ID_PCM_S16BE},
    };
    if (!name) return -1;
    const char *s = env->GetStringUTFChars(name, NULL);
    int id = -1;
    for (auto &c : codecs)
        if (!strcmp(s, c.name)) id = c.id;
    env->ReleaseStringUTFChars(name, s);
    return id;
}

// FFmpeg 5 needs no global registration, so there is nothing to set up or tear down.
JNI(void, FFCodec, init)(JNIEnv *, jclass) {}
JNI(void, FFCodec, uninit)(JNIEnv *, jclass) {}

///// FFAudioDecoder /////

struct Dec {
    AVCodecContext *ctx;
    AVCodecParserContext *parser;   // MP3 only: RTP payloads may split frames
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frm;
    int outRate, outCh, outFmt;     // requested output, 0 rate/channels = as the source
    int inRate, inCh, inFmt;        // what swr is set up for
    int rate, ch;                   // actual output
    Buf out;
};

static void decStop(Dec *d)
{
    avcodec_free_context(&d->ctx);
    av_parser_close(d->parser);
    d->parser = NULL;
    swr_free(&d->swr);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frm);
    d->out.len = 0;
}

// Converts every frame the decoder has ready to the output format and appends it to d->out.
static void decDrain(Dec *d)
{
    AVFrame *f = d->frm;
    while (avcodec_receive_frame(d->ctx, f) == 0) {
        if (!d->swr || f->sample_rate != d->inRate || f->ch_layout.nb_channels != d->inCh
                || f->format != d->inFmt) {
            swr_free(&d->swr);
            d->rate = d->outRate > 0 ? d->outRate : f->sample_rate;
            d->ch = d->outCh > 0 ? d->outCh : f->ch_layout.nb_channels;
            AVChannelLayout ol;
            av_channel_layout_default(&ol, d->ch);
            if (swr_alloc_set_opts2(&d->swr, &ol, (AVSampleFormat) d->outFmt, d->rate, &f->ch_layout,
                    (AVSampleFormat) f->format, f->sample_rate, 0, NULL) < 0 || swr_init(d->swr) < 0) {
                swr_free(&d->swr);
                av_frame_unref(f);
                continue;
            }
            d->inRate = f->sample_rate;
            d->inCh = f->ch_layout.nb_channels;
            d->inFmt = f->format;
        }
        int bytes = d->ch * av_get_bytes_per_sample((AVSampleFormat) d->outFmt);
        int n = swr_get_out_samples(d->swr, f->nb_samples);
        uint8_t *dst = reserve(&d->out, n * bytes);
        n = swr_convert(d->swr, &dst, n, (const uint8_t **) f->extended_data, f->nb_samples);
        if (n > 0) d->out.len += n * bytes;
        av_frame_unref(f);
    }
}

JNI(jlong, FFAudioDecoder, initNative)(JNIEnv *, jobject)
{
    Dec *d = (Dec *) av_mallocz(sizeof(Dec));
    d->outFmt = AV_SAMPLE_FMT_S16;
    return (jlong) d;
}

JNI(void, FFAudioDecoder, uninitNative)(JNIEnv *, jobject, jlong h)
{
    Dec *d = (Dec *) h;
    if (!d) return;
    decStop(d);
    av_free(d->out.p);
    av_free(d);
}

JNI(void, FFAudioDecoder, setOutputFormatNative)(JNIEnv *, jobject, jlong h, jint rate, jint ch, jint fmt)
{
    Dec *d = (Dec *) h;
    if (!d) return;
    d->outRate = rate;
    d->outCh = ch;
    d->outFmt = fmt >= 0 && fmt < AV_SAMPLE_FMT_NB ? av_get_packed_sample_fmt((AVSampleFormat) fmt)
                                                   : AV_SAMPLE_FMT_S16;
}

JNI(jint, FFAudioDecoder, startNative)(JNIEnv *, jobject, jlong h, jint codec, jint rate, jint ch,
        jint format, jint bitRate)
{
    Dec *d = (Dec *) h;
    if (!d || codec < 0 || rate <= 0 || ch <= 0) return -1;
    decStop(d);
    const AVCodec *c = avcodec_find_decoder((AVCodecID) codec);
    if (!c) return -1;
    d->ctx = avcodec_alloc_context3(c);
    // RTP gives G.722 an 8000 clock rate, but it carries 16 kHz audio.
    d->ctx->sample_rate = codec == AV_CODEC_ID_ADPCM_G722 ? 16000 : rate;
    av_channel_layout_default(&d->ctx->ch_layout, ch);
    if (avcodec_open2(d->ctx, c, NULL) < 0) {
        decStop(d);
        return -1;
    }
    if (codec == AV_CODEC_ID_MP3) d->parser = av_parser_init(codec);
    d->pkt = av_packet_alloc();
    d->frm = av_frame_alloc();
    return 0;
}

JNI(void, FFAudioDecoder, stopNative)(JNIEnv *, jobject, jlong h)
{
    if (h) decStop((Dec *) h);
}

JNI(jint, FFAudioDecoder, sendBufferNative)(JNIEnv *env, jobject, jlong h, jobject info)
{
    Dec *d = (Dec *) h;
    int len;
    if (!d || !d->ctx || !info) return -1;
    uint8_t *data = readInfo(env, info, &len);
    if (!data) return -1;
    AVPacket *pkt = d->pkt;
    if (d->parser) {
        for (uint8_t *p = data; len > 0; ) {
            int used = av_parser_parse2(d->parser, d->ctx, &pkt->data, &pkt->size, p, len,
                                        AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            if (used < 0) break;
            p += used;
            len -= used;
            if (pkt->size > 0 && avcodec_send_packet(d->ctx, pkt) == 0) decDrain(d);
        }
    } else {
        pkt->data = data;
        pkt->size = len;
        if (avcodec_send_packet(d->ctx, pkt) == 0) decDrain(d);
    }
    pkt->data = NULL;
    pkt->size = 0;
    av_free(data);
    return 0;
}

JNI(jint, FFAudioDecoder, readBufferNative)(JNIEnv *env, jobject, jlong h, jobject info)
{
    Dec *d = (Dec *) h;
    if (!info) return -1;
    return d ? writeInfo(env, info, &d->out, d->rate, d->ch, d->outFmt) : writeInfo(env, info, NULL, 0, 0, 0);
}

///// FFAudioEncoder /////

struct Enc {
    AVCodecContext *ctx;
    SwrContext *swr;        // caller's PCM -> encoder's format and rate (G.722 wants 16 kHz)
    AVAudioFifo *fifo;      // converted samples waiting for a whole encoder frame
    AVPacket *pkt;
    AVFrame *frm;
    int inBytes;            // bytes per input sample frame
    int64_t pts;
    Buf out;
};

static void encStop(Enc *e)
{
    avcodec_free_context(&e->ctx);
    swr_free(&e->swr);
    if (e->fifo) av_audio_fifo_free(e->fifo);
    e->fifo = NULL;
    av_packet_free(&e->pkt);
    av_frame_free(&e->frm);
    e->out.len = 0;
}

JNI(jlong, FFAudioEncoder, initNative)(JNIEnv *, jobject)
{
    return (jlong) av_mallocz(sizeof(Enc));
}

JNI(void, FFAudioEncoder, uninitNative)(JNIEnv *, jobject, jlong h)
{
    Enc *e = (Enc *) h;
    if (!e) return;
    encStop(e);
    av_free(e->out.p);
    av_free(e);
}

JNI(jint, FFAudioEncoder, startNative)(JNIEnv *, jobject, jlong h, jint codec, jint rate, jint ch,
        jint format, jint bitRate)
{
    Enc *e = (Enc *) h;
    if (!e || codec < 0 || rate <= 0 || ch <= 0 || format < 0 || format >= AV_SAMPLE_FMT_NB) return -1;
    encStop(e);
    const AVCodec *c = avcodec_find_encoder((AVCodecID) codec);
    if (!c) return -1;
    AVSampleFormat inFmt = av_get_packed_sample_fmt((AVSampleFormat) format);
    AVCodecContext *ctx = e->ctx = avcodec_alloc_context3(c);
    ctx->sample_fmt = c->sample_fmts ? c->sample_fmts[0] : AV_SAMPLE_FMT_S16;
    ctx->sample_rate = codec == AV_CODEC_ID_ADPCM_G722 ? 16000 : rate;
    ctx->time_base = av_make_q(1, ctx->sample_rate);
    ctx->bit_rate = bitRate;
    av_channel_layout_default(&ctx->ch_layout, ch);
    if (avcodec_open2(ctx, c, NULL) < 0
            || swr_alloc_set_opts2(&e->swr, &ctx->ch_layout, ctx->sample_fmt, ctx->sample_rate,
                                   &ctx->ch_layout, inFmt, rate, 0, NULL) < 0
            || swr_init(e->swr) < 0) {
        encStop(e);
        return -1;
    }
    e->fifo = av_audio_fifo_alloc(ctx->sample_fmt, ch, 1024);
    e->pkt = av_packet_alloc();
    e->frm = av_frame_alloc();
    e->inBytes = ch * av_get_bytes_per_sample(inFmt);
    e->pts = 0;
    return 0;
}

JNI(void, FFAudioEncoder, stopNative)(JNIEnv *, jobject, jlong h)
{
    if (h) encStop((Enc *) h);
}

JNI(jint, FFAudioEncoder, sendBufferNative)(JNIEnv *env, jobject, jlong h, jobject info)
{
    Enc *e = (Enc *) h;
    int len;
    if (!e || !e->ctx || !info) return -1;
    uint8_t *data = readInfo(env, info, &len);
    if (!data) return -1;
    AVCodecContext *ctx = e->ctx;
    int n = len / e->inBytes;
    int m = swr_get_out_samples(e->swr, n);
    uint8_t **conv = NULL;
    if (m > 0 && av_samples_alloc_array_and_samples(&conv, NULL, ctx->ch_layout.nb_channels, m,
                                                    ctx->sample_fmt, 0) >= 0) {
        m = swr_convert(e->swr, conv, m, (const uint8_t **) &data, n);
        if (m > 0) av_audio_fifo_write(e->fifo, (void **) conv, m);
        av_freep(&conv[0]);
        av_freep(&conv);
    }
    av_free(data);
    // Fixed-size codecs (G.722, MP3) take whole frames; PCM codecs take whatever is there.
    AVFrame *f = e->frm;
    while (av_audio_fifo_size(e->fifo) > 0 && av_audio_fifo_size(e->fifo) >= ctx->frame_size) {
        f->nb_samples = ctx->frame_size > 0 ? ctx->frame_size : av_audio_fifo_size(e->fifo);
        f->format = ctx->sample_fmt;
        f->sample_rate = ctx->sample_rate;
        av_channel_layout_copy(&f->ch_layout, &ctx->ch_layout);
        if (av_frame_get_buffer(f, 0) < 0) break;
        av_audio_fifo_read(e->fifo, (void **) f->extended_data, f->nb_samples);
        f->pts = e->pts;
        e->pts += f->nb_samples;
        int r = avcodec_send_frame(ctx, f);
        av_frame_unref(f);
        if (r < 0) break;
        while (avcodec_receive_packet(ctx, e->pkt) == 0) {
            memcpy(reserve(&e->out, e->pkt->size), e->pkt->data, e->pkt->size);
            e->out.len += e->pkt->size;
            av_packet_unref(e->pkt);
        }
    }
    return 0;
}

JNI(jint, FFAudioEncoder, readBufferNative)(JNIEnv *env, jobject, jlong h, jobject info)
{
    Enc *e = (Enc *) h;
    if (!info) return -1;
    if (!e || !e->ctx) return writeInfo(env, info, NULL, 0, 0, 0);
    return writeInfo(env, info, &e->out, e->ctx->sample_rate, e->ctx->ch_layout.nb_channels, -1);
}

///// FFT /////

struct Fft {
    AVTXContext *tx;
    av_tx_fn fn;
    int size;
    AVComplexFloat *in, *out;
};

// bits is log2 of the transform size; returns 0 for a size it cannot make.
JNI(jlong, FFT, initNative)(JNIEnv *, jobject, jint bits)
{
    if (bits < 0 || bits > 20) return 0;
    Fft *t = (Fft *) av_mallocz(sizeof(Fft));
    float scale = 1.0f;
    t->size = 1 << bits;
    t->in = (AVComplexFloat *) av_calloc(t->size, sizeof(AVComplexFloat));
    t->out = (AVComplexFloat *) av_calloc(t->size, sizeof(AVComplexFloat));
    if (av_tx_init(&t->tx, &t->fn, AV_TX_FLOAT_FFT, 0, t->size, &scale, 0) < 0) {
        av_free(t->in);
        av_free(t->out);
        av_free(t);
        return 0;
    }
    return (jlong) t;
}

JNI(void, FFT, uninitNative)(JNIEnv *, jobject, jlong h)
{
    Fft *t = (Fft *) h;
    if (!t) return;
    av_tx_uninit(&t->tx);
    av_free(t->in);
    av_free(t->out);
    av_free(t);
}

// Unnormalised forward FFT of in[offset, offset+n) (zero-padded to the size); writes n complex
// bins to out as interleaved re/im and returns n.
JNI(jint, FFT, calcNative)(JNIEnv *env, jobject, jlong h, jfloatArray in, jint offset, jint n, jfloatArray out)
{
    Fft *t = (Fft *) h;
    if (!t || !in || !out || n <= 0) return -1;
    if (n > t->size) n = t->size;
    float *re = (float *) t->out;   // scratch: out holds 2 * size floats
    env->GetFloatArrayRegion(in, offset, n, re);
    if (env->ExceptionCheck()) return -1;
    for (int i = t->size - 1; i >= 0; i--) t->in[i] = {i < n ? re[i] : 0.0f, 0.0f};
    t->fn(t->tx, t->out, t->in, sizeof(AVComplexFloat));
    env->SetFloatArrayRegion(out, 0, 2 * n, (float *) t->out);
    return n;
}
