/*
 * Stand-in for the app's native library (which can't be had): the natives of com.ixtevan.Bar that
 * the Java side calls. It keeps a stack of the pages that opened files show; the log goes to
 * stderr, as stdout would corrupt surefire's channel with the forked VM.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char **pages;
static int pageCount;

JNIEXPORT void JNICALL Java_com_ixtevan_Bar_myDebugOutput(JNIEnv *env, jclass cls, jstring arg)
{
    const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
    fprintf(stderr, "native: %s\n", text);
    (*env)->ReleaseStringUTFChars(env, arg, text);
}

JNIEXPORT void JNICALL Java_com_ixtevan_Bar_appShutdown(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "native: app shuts down with %d page(s) open\n", pageCount);
}

JNIEXPORT jboolean JNICALL Java_com_ixtevan_Bar_allowExit(JNIEnv *env, jclass cls)
{
    return pageCount == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixtevan_Bar_showPreviousPage(JNIEnv *env, jclass cls)
{
    if (pageCount == 0)
        return;
    fprintf(stderr, "native: closed page %s\n", pages[--pageCount]);
    free(pages[pageCount]);
}

JNIEXPORT void JNICALL Java_com_ixtevan_Bar_openUri(JNIEnv *env, jclass cls, jstring arg, jboolean overwriteFile)
{
    const char *uri = (*env)->GetStringUTFChars(env, arg, NULL);
    int fileUri = strncmp(uri, "file://", 7) == 0;
    char *path = strdup(fileUri ? uri + 7 : uri);
    if (fileUri) {
        /* a file URI writes bytes such as a space as %XX; the path holds the bytes themselves */
        char *out = path, hex[3] = { 0 };
        for (const char *in = path; *in != '\0'; out++) {
            if (in[0] == '%' && isxdigit((unsigned char) in[1]) && isxdigit((unsigned char) in[2])) {
                hex[0] = in[1];
                hex[1] = in[2];
                *out = (char) strtol(hex, NULL, 16);
                in += 3;
            } else {
                *out = *in++;
            }
        }
        *out = '\0';
    }
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        fprintf(stderr, "native: cannot read %s\n", path);
        free(path);
    } else {
        char buffer[4096];
        long size = 0;
        size_t n;
        while ((n = fread(buffer, 1, sizeof buffer, file)) > 0)
            size += n;
        fclose(file);
        fprintf(stderr, "native: opened %s (overwrite %s, %ld bytes)\n", path, overwriteFile ? "true" : "false", size);
        pages = realloc(pages, (pageCount + 1) * sizeof *pages);
        pages[pageCount++] = path;
    }
    (*env)->ReleaseStringUTFChars(env, arg, uri);
}
