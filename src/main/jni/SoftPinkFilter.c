#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/**
 * Box blur of one line of n pixels, radius r each side, edges clamped. Reads in (contiguous),
 * writes out every stride entries. Each channel A,R,G,B is averaged with rounding.
 */
static void blurLine(const jint *in, jint *out, int n, int stride, int r) {
    int size = 2 * r + 1;
    uint32_t sum[4] = {0, 0, 0, 0};
    int i, k, c;

    // Window for pixel 0: indices -r..r, clamped to 0..n-1.
    for (k = -r; k <= r; k++) {
        uint32_t p = (uint32_t) in[k < 0 ? 0 : (k >= n ? n - 1 : k)];
        for (c = 0; c < 4; c++) {
            sum[c] += (p >> (24 - 8 * c)) & 0xFF;
        }
    }
    for (i = 0; i < n; i++) {
        uint32_t result = 0;
        int add = i + r + 1;
        int sub = i - r;
        uint32_t pAdd = (uint32_t) in[add >= n ? n - 1 : add];
        uint32_t pSub = (uint32_t) in[sub < 0 ? 0 : sub];

        for (c = 0; c < 4; c++) {
            result |= ((sum[c] + size / 2) / size) << (24 - 8 * c);
            // Slide the window one step: add pixel i+r+1, drop pixel i-r.
            sum[c] += ((pAdd >> (24 - 8 * c)) & 0xFF) - ((pSub >> (24 - 8 * c)) & 0xFF);
        }
        out[(size_t) i * stride] = (jint) result;
    }
}

/**
 * Writes into dst (src's size, ARGB_8888) a box blur of src, a horizontal pass then a vertical
 * pass. Mode 1 keeps, per colour channel, the lighter of the blurred and the source value.
 * Pixels move only through Bitmap.getPixels/setPixels, so no libjnigraphics is needed.
 */
JNIEXPORT void JNICALL Java_app_website_addquick_softpinkfilter_GraffitiView_nativeBlur(
        JNIEnv *env, jobject thiz, jobject src, jobject dst, jint radius, jint mode) {
    jclass cls = (*env)->GetObjectClass(env, src);
    jmethodID getWidth, getHeight, getPixels, setPixels;
    int w, h, r, x, y;
    size_t count, i;
    jint *source, *blur, *line;
    jintArray array;

    (void) thiz;
    // Each lookup or call runs only when the one before raised no exception.
    if ((getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I")) == NULL
            || (getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I")) == NULL
            || (getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V")) == NULL
            || (setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V")) == NULL) {
        return;
    }
    w = (*env)->CallIntMethod(env, src, getWidth);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    h = (*env)->CallIntMethod(env, src, getHeight);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) {
        return;
    }
    r = radius < 1 ? 1 : radius;
    count = (size_t) w * h;

    array = (*env)->NewIntArray(env, (jsize) count);
    source = malloc(count * sizeof(jint));
    blur = malloc(count * sizeof(jint));
    line = malloc((size_t) (w > h ? w : h) * sizeof(jint));
    if (array == NULL || source == NULL || blur == NULL || line == NULL) {
        goto done;
    }

    (*env)->CallVoidMethod(env, src, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        goto done;
    }
    (*env)->GetIntArrayRegion(env, array, 0, (jsize) count, source);

    // Rows: source -> blur.
    for (y = 0; y < h; y++) {
        blurLine(source + (size_t) y * w, blur + (size_t) y * w, w, 1, r);
    }
    // Columns: each column of blur is copied out, then blurred back in place.
    for (x = 0; x < w; x++) {
        for (y = 0; y < h; y++) {
            line[y] = blur[(size_t) y * w + x];
        }
        blurLine(line, blur + x, h, w, r);
    }

    if (mode == 1) {
        // Alpha stays from the blur; R, G and B take the lighter value.
        for (i = 0; i < count; i++) {
            uint32_t b = (uint32_t) blur[i];
            uint32_t s = (uint32_t) source[i];
            uint32_t result = b & 0xFF000000u;
            int shift;

            for (shift = 0; shift <= 16; shift += 8) {
                uint32_t bc = (b >> shift) & 0xFF;
                uint32_t sc = (s >> shift) & 0xFF;
                result |= (bc > sc ? bc : sc) << shift;
            }
            blur[i] = (jint) result;
        }
    }

    (*env)->SetIntArrayRegion(env, array, 0, (jsize) count, blur);
    (*env)->CallVoidMethod(env, dst, setPixels, array, 0, w, 0, 0, w, h);

done:
    free(source);
    free(blur);
    free(line);
    if (array != NULL) {
        (*env)->DeleteLocalRef(env, array);
    }
    (*env)->DeleteLocalRef(env, cls);
}
