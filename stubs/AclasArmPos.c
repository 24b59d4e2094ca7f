/*
 * Stand-in for the Aclas POS driver library AclasArmPos (a device driver that can't be had here).
 * It implements the native methods of GalroTec.USBPort, norlavio.AclasReceiptPrinter and
 * norlavio.NorlaVioLibrary plainly. What the driver reports comes from Java system properties:
 *   aclas.ports        comma-separated port names
 *   aclas.machinecode  the machine code as hex
 *   aclas.status       printer status as field=value pairs of LabelStatus, comma-separated
 *   aclas.dotwidth     receipt dot width (default 384)
 *   aclas.open         the code native_open returns (default 0)
 *   aclas.oem, aclas.serial, aclas.firmware
 * Every call it is sent is appended as a line to the system property aclas.sent.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring get_property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

static void set_property(JNIEnv *env, const char *name, jstring value) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, name), value);
}

/* The property as a malloc'd C string, or a copy of fallback when it is unset. */
static char *property(JNIEnv *env, const char *name, const char *fallback) {
    jstring value = get_property(env, name);
    if (value == NULL) {
        return strdup(fallback);
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jint int_property(JNIEnv *env, const char *name, const char *fallback) {
    char *text = property(env, name, fallback);
    jint value = atoi(text);
    free(text);
    return value;
}

static void record(JNIEnv *env, const char *line) {
    char *sent = property(env, "aclas.sent", "");
    size_t size = strlen(sent) + strlen(line) + 2;
    char *joined = malloc(size);
    snprintf(joined, size, "%s%s\n", sent, line);
    set_property(env, "aclas.sent", (*env)->NewStringUTF(env, joined));
    free(joined);
    free(sent);
}

/* Records "name HEX" for a byte array. */
static void record_bytes(JNIEnv *env, const char *name, jbyteArray bytes) {
    jsize length = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    char *line = malloc(strlen(name) + 2 * length + 2);
    char *end = line + sprintf(line, "%s ", name);
    if (length > 0) {
        jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
        for (jsize i = 0; i < length; i++) {
            end += sprintf(end, "%02X", (unsigned char) data[i]);
        }
        (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    }
    record(env, line);
    free(line);
}

static void record_int(JNIEnv *env, const char *name, jint value) {
    char line[128];
    snprintf(line, sizeof line, "%s %d", name, (int) value);
    record(env, line);
}

static jobject new_list(JNIEnv *env, jmethodID *add) {
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    *add = (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z");
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

/* The port names of aclas.ports, each as a string, or as a USBPort when make_port is set. */
static jobject port_list(JNIEnv *env, jclass port_class, int make_port) {
    jmethodID add;
    jobject list = new_list(env, &add);
    jmethodID port_init = make_port
        ? (*env)->GetMethodID(env, port_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
        : NULL;
    char *ports = property(env, "aclas.ports", "");
    char *save = NULL;
    for (char *name = strtok_r(ports, ",", &save); name != NULL; name = strtok_r(NULL, ",", &save)) {
        jstring text = (*env)->NewStringUTF(env, name);
        jobject item = make_port
            ? (*env)->NewObject(env, port_class, port_init, (*env)->NewStringUTF(env, ""), text, (*env)->NewStringUTF(env, ""))
            : text;
        (*env)->CallBooleanMethod(env, list, add, item);
    }
    free(ports);
    return list;
}

JNIEXPORT jobject JNICALL Java_GalroTec_USBPort_getSerialNumList(JNIEnv *env, jclass cls) {
    return port_list(env, cls, 0);
}

JNIEXPORT jobject JNICALL Java_GalroTec_USBPort_getUSBPortList(JNIEnv *env, jclass cls) {
    return port_list(env, cls, 1);
}

/* ---- norlavio.AclasReceiptPrinter ---- */

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_native_1open(JNIEnv *env, jobject self, jobject device) {
    char line[512] = "open";
    if (device != NULL) {
        jclass object = (*env)->FindClass(env, "java/lang/Object");
        jstring text = (jstring) (*env)->CallObjectMethod(env, device,
            (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(line, sizeof line, "open %s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    record(env, line);
    return int_property(env, "aclas.open", "0");
}

JNIEXPORT void JNICALL Java_norlavio_AclasReceiptPrinter_native_1close(JNIEnv *env, jobject self) {
    record(env, "close");
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_WriteEpsonData(JNIEnv *env, jobject self, jbyteArray bytes) {
    record_bytes(env, "epson", bytes);
    return bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_EnableEpsonMode(JNIEnv *env, jobject self, jboolean enable) {
    record_int(env, "epsonmode", enable);
    return 0;
}

/* A LabelStatus filled from the field=value pairs of aclas.status. */
static jobject status(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "norlavio/AclasReceiptPrinter$LabelStatus");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    char *pairs = property(env, "aclas.status", "");
    char *save = NULL;
    for (char *pair = strtok_r(pairs, ",", &save); pair != NULL; pair = strtok_r(NULL, ",", &save)) {
        char *eq = strchr(pair, '=');
        if (eq == NULL) {
            continue;
        }
        *eq = '\0';
        const char *value = eq + 1;
        jfieldID field = (*env)->GetFieldID(env, cls, pair, "Z");
        if (field != NULL) {
            (*env)->SetBooleanField(env, result, field, strcmp(value, "true") == 0);
            continue;
        }
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, cls, pair, "I");
        if (field != NULL) {
            (*env)->SetIntField(env, result, field, atoi(value));
        } else {
            (*env)->ExceptionClear(env);
        }
    }
    free(pairs);
    return result;
}

JNIEXPORT jobject JNICALL Java_norlavio_AclasReceiptPrinter_GetStatus(JNIEnv *env, jobject self) {
    return status(env);
}

JNIEXPORT jobject JNICALL Java_norlavio_AclasReceiptPrinter_GetLastStatus(JNIEnv *env, jobject self) {
    return status(env);
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_SetPrintChroma(JNIEnv *env, jobject self, jint chroma) {
    record_int(env, "chroma", chroma);
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_SetPrintSpeed(JNIEnv *env, jobject self, jint speed) {
    record_int(env, "speed", speed);
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_SetCheckClipType(JNIEnv *env, jobject self, jboolean check) {
    record_int(env, "checkclip", check);
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_SetReceiptType(JNIEnv *env, jobject self, jint type) {
    record_int(env, "receipttype", type);
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_GetReceiptDotWidth(JNIEnv *env, jobject self) {
    return int_property(env, "aclas.dotwidth", "384");
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_native_1printReceipt(JNIEnv *env, jobject self, jbyteArray bytes) {
    record_bytes(env, "receipt", bytes);
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_Reset(JNIEnv *env, jobject self) {
    record(env, "reset");
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_Reprint(JNIEnv *env, jobject self) {
    record(env, "reprint");
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_AclasReceiptPrinter_Feed(JNIEnv *env, jobject self) {
    record(env, "feed");
    return 0;
}

JNIEXPORT jobject JNICALL Java_norlavio_AclasReceiptPrinter_PrintSensorAD(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "norlavio/AclasReceiptPrinter$SensorAD");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* ---- norlavio.NorlaVioLibrary ---- */

static jstring property_string(JNIEnv *env, const char *name) {
    char *value = property(env, name, "");
    jstring text = (*env)->NewStringUTF(env, value);
    free(value);
    return text;
}

JNIEXPORT jint JNICALL Java_norlavio_NorlaVioLibrary_Init(JNIEnv *env, jobject self, jstring lib_name) {
    record(env, "init");
    return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_NorlaVioLibrary_UnInit(JNIEnv *env, jobject self) {
    record(env, "uninit");
    return 0;
}

JNIEXPORT jstring JNICALL Java_norlavio_NorlaVioLibrary_Version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "AclasArmPos stand-in");
}

JNIEXPORT jstring JNICALL Java_norlavio_NorlaVioLibrary_GetOEM(JNIEnv *env, jobject self) {
    return property_string(env, "aclas.oem");
}

JNIEXPORT jstring JNICALL Java_norlavio_NorlaVioLibrary_GetSerialNumber(JNIEnv *env, jobject self) {
    return property_string(env, "aclas.serial");
}

JNIEXPORT jint JNICALL Java_norlavio_NorlaVioLibrary_SetSerialNumber(JNIEnv *env, jobject self, jstring serial) {
    set_property(env, "aclas.serial", serial);
    record(env, "serial");
    return 0;
}

JNIEXPORT jstring JNICALL Java_norlavio_NorlaVioLibrary_GetFirmwareVersion(JNIEnv *env, jobject self) {
    return property_string(env, "aclas.firmware");
}

JNIEXPORT jboolean JNICALL Java_norlavio_NorlaVioLibrary_SetMachineCode(JNIEnv *env, jobject self, jbyteArray code) {
    jsize length = (*env)->GetArrayLength(env, code);
    char *hex = malloc(2 * length + 1);
    jbyte *data = (*env)->GetByteArrayElements(env, code, NULL);
    for (jsize i = 0; i < length; i++) {
        sprintf(hex + 2 * i, "%02X", (unsigned char) data[i]);
    }
    hex[2 * length] = '\0';
    (*env)->ReleaseByteArrayElements(env, code, data, JNI_ABORT);
    set_property(env, "aclas.machinecode", (*env)->NewStringUTF(env, hex));
    free(hex);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_norlavio_NorlaVioLibrary_GetMachineCode(JNIEnv *env, jclass cls) {
    char *hex = property(env, "aclas.machinecode", "");
    jsize length = (jsize) (strlen(hex) / 2);
    jbyteArray code = NULL;
    if (length > 0) {
        code = (*env)->NewByteArray(env, length);
        jbyte *data = (*env)->GetByteArrayElements(env, code, NULL);
        for (jsize i = 0; i < length; i++) {
            unsigned int byte;
            sscanf(hex + 2 * i, "%2x", &byte);
            data[i] = (jbyte) byte;
        }
        (*env)->ReleaseByteArrayElements(env, code, data, 0);
    }
    free(hex);
    return code;
}
