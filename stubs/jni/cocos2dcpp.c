/*
 * Stand-in for the game's native library (libcocos2dcpp: the cocos2d-x engine with the game's C++), a host
 * engine that is not rebuilt here. Plain: only the natives the app's Java side declares, each handing its
 * call to the game as NativeHelper's callbacks do (org.cocos2dx.lib.Cocos2dxHelper.callGame).
 */
#include <jni.h>

/* SoundEngine.onLoadedVedio(value): the game's sounds are loaded. */
JNIEXPORT void JNICALL Java_com_eldetia_sound_SoundEngine_onLoadedVedio(JNIEnv *env, jobject thiz, jint value) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject boxed = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), value);
    jobjectArray args = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/Object"), boxed);
    jclass helper = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxHelper");
    (*env)->CallStaticVoidMethod(env, helper,
            (*env)->GetStaticMethodID(env, helper, "callGame", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
            (*env)->NewStringUTF(env, "onLoadedVedio"), args);
}
