/*
 * libeglsagp: native side of com.norlavex.platform.natives.AGPNativeHelper.
 *
 * Requests are queued and sent, one at a time, by one worker thread. Protocol (the passport stand-in,
 * stubs/com/norlavex/stubs/PassportStub.java, is the other side): one form POST per request to
 *   http://<passport host>/agp   req=<Action.Request ordinal>&token=<session token>&<client fields>&<request fields>
 * answered by JSON {"code":<Action.Response ordinal>,"msg":"...", <data fields>}.
 * Each answer is published through the getters, then AGPNativeHelper.onHttpState(state) is called:
 * 1 = answered; 0 = server unreachable, 2 = HTTP error or unreadable answer (both with response FAIL).
 * The next answer is held until getPassportMessage() has read the previous one (or ACK_WAIT passed),
 * and ACK_GRACE longer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>

#define JFN(name) JNICALL Java_com_norlavex_platform_natives_AGPNativeHelper_##name
#define ACK_WAIT 2 /* seconds the next answer waits for the previous one to be read */
#define ACK_GRACE 100 /* ms after that read, for the rest of the same dispatch to read its getters */

/* Action.Request ordinals used here */
enum { REQUEST_POLICY = 1, REGISTER_ACCOUNT = 2, SEND_MOBILE_REGISTER_AUTH_CODE = 3, REGISTER_MOBILE = 4,
       SEND_MAIL_REGISTER_AUTH_CODE = 5, REGISTER_MAIL = 6, LOGIN = 7, LOGIN_THIRD_CR = 13, BIND_LOGIN_QUICK = 14,
       SEND_MAIL_AUTH_CODE = 19, BIND_MAIL = 20, MAIL_REBIND = 21, SEND_MOBILE_AUTH_CODE = 22, BIND_MOBILE = 23,
       MOBILE_REBIND = 24, RESET_PASSWORD_MAIL = 25, CHANGE_PASSWORD = 26, QUERY_ACCOUNT = 27, QUERY_PAY = 28,
       ALI = 29, ALI_WEB = 30, WX = 31, CARD = 32, GOOGLE = 34, MYCARD = 35, ONE_STORE = 36, GASH = 37,
       REAL_NAME_AUTHENTICATION = 38, CAPTCHA_VALIDATE = 44, SDK_ACTIVITY = 45 };
enum { SUCCESS = 0, FAIL = 1, TOKEN_FAIL = 39 };

/* Answer fields kept for the getters; a later answer only replaces the fields it carries.
   The first SESSION_KEYS are the session's and are cleared by destroy(). */
enum { K_TOKEN, K_UID, K_ACCOUNT, K_MOBILE, K_MAIL, K_REGTIME, K_DEVICE, K_IDNUM, K_EXT, K_ISNEW, K_GAME, SESSION_KEYS,
       K_PHOST = SESSION_KEYS, K_VERSION, K_AGREE, K_POLICY, K_PORTAL, K_PAY, K_RECORDS, K_MSG, NKEYS };
static const char *KEY[NKEYS] = { "token", "uid", "account", "mobile", "mail", "registerTime", "deviceId",
    "identityNumber", "ext", "isNew", "gameName", "passportHost", "versionStatus", "agreementUri", "policyUri",
    "portalUrl", "payResult", "records", "msg" };

/* region passport hosts by EglsBase.eglsPlatformServer (same table as AGSSystem.getDefaultPassortPolicy) */
static const char *REGION_HOST[] = { "cnpassport.vendor.example", "cnpassport.vendor.example",
    "twpassport.vendor.example", "krpassport.vendor.example", "jppassport.vendor.example",
    "uspassport.vendor.example", "rupassport.vendor.example" };

typedef struct Req { struct Req *next; int action, server; char *form; } Req;

static JavaVM *jvm;
static jclass helper;
static jmethodID on_http_state;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static pthread_t worker_thread;
static int running, acked = 1, queued;
static long acked_at;                /* ms, CLOCK_MONOTONIC */
static Req *head, *tail;

static char *val[NKEYS];             /* answer fields */
static struct { const char *name; char *value; } params[32]; /* client setters, sent with every request */
static int nparams;
static char *host_override;          /* setPassportHost */
static char *bind_target;            /* last *VerifyForBind target, for the rebinds */
static int server_index = 1, logged_in, show_log;
static int last_action, last_response = SUCCESS, login_action;
static cJSON *activities;            /* {TYPE:{link,title,description,images:[...]}} */

static long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void set_val(int k, const char *s) { free(val[k]); val[k] = s ? strdup(s) : NULL; }
static const char *get_val(int k) { return val[k] ? val[k] : ""; }

static void append(char **s, const char *a, const char *b, const char *c)
{
    size_t old = *s ? strlen(*s) : 0;
    *s = realloc(*s, old + strlen(a) + strlen(b) + strlen(c) + 1);
    sprintf(*s + old, "%s%s%s", a, b, c);
}

/* appends "&name=<escaped value>" to *form */
static void form_add(char **form, const char *name, const char *value)
{
    char *esc = curl_easy_escape(NULL, value ? value : "", 0);
    append(form, "&", name, "=");
    append(form, esc, "", "");
    curl_free(esc);
}

static char *jcopy(JNIEnv *env, jstring s)
{
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* ---- worker ---- */

typedef struct { char *data; size_t len; } Buf;

static size_t on_body(char *p, size_t size, size_t n, void *ud)
{
    Buf *b = ud;
    char *d = realloc(b->data, b->len + size * n + 1);
    if (!d) return 0;
    memcpy(d + b->len, p, size * n);
    b->len += size * n;
    d[b->len] = 0;
    b->data = d;
    return size * n;
}

/* sends one request; returns the state for onHttpState and the parsed answer in *answer */
static int post(CURL *curl, const char *url, const char *body, cJSON **answer)
{
    Buf b = { NULL, 0 };
    long status = 0;
    curl_easy_reset(curl);
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &b);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 5L);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 15L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    CURLcode rc = curl_easy_perform(curl);
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    if (show_log) fprintf(stderr, "eglsagp: POST %s %s -> %d/%ld %s\n", url, body, rc, status, b.data ? b.data : "");
    *answer = rc == CURLE_OK && status == 200 && b.data ? cJSON_Parse(b.data) : NULL;
    free(b.data);
    if (rc != CURLE_OK && rc != CURLE_OPERATION_TIMEDOUT) return 0;
    return cJSON_IsObject(*answer) ? 1 : 2;
}

/* publishes one answer to the getters; called with mu held */
static void publish(const Req *r, int state, cJSON *answer)
{
    last_action = r->action;
    if (state != 1) {
        last_response = FAIL;
        set_val(K_MSG, state == 0 ? "passport server unreachable" : "passport server error");
        return;
    }
    cJSON *code = cJSON_GetObjectItem(answer, "code"), *msg = cJSON_GetObjectItem(answer, "msg");
    last_response = cJSON_IsNumber(code) ? code->valueint : FAIL;
    set_val(K_MSG, cJSON_IsString(msg) ? msg->valuestring : "");
    if (r->action == QUERY_ACCOUNT && last_response == TOKEN_FAIL) logged_in = 0;
    if (last_response != SUCCESS) return;
    if (r->action >= ALI && r->action <= GASH) set_val(K_PAY, NULL);
    for (int k = 0; k < NKEYS - 1; k++) {
        cJSON *it = cJSON_GetObjectItem(answer, KEY[k]);
        if (!it) continue;
        char *s = cJSON_IsString(it) ? strdup(it->valuestring) : cJSON_PrintUnformatted(it);
        set_val(k, s);
        free(s);
    }
    if (r->action >= LOGIN && r->action <= LOGIN_THIRD_CR) { login_action = r->action; logged_in = 0; }
    if (r->action == QUERY_ACCOUNT) logged_in = 1;
    if (r->action == REQUEST_POLICY) server_index = r->server;
    cJSON *acts = cJSON_GetObjectItem(answer, "activities");
    if (r->action == SDK_ACTIVITY && cJSON_IsObject(acts)) {
        cJSON_Delete(activities);
        activities = cJSON_Duplicate(acts, 1);
    }
}

static void *worker(void *unused)
{
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    CURL *curl = curl_easy_init();
    pthread_mutex_lock(&mu);
    for (;;) {
        while (running && !head) pthread_cond_wait(&cv, &mu);
        if (!running) break;
        Req *r = head;
        if (!(head = r->next)) tail = NULL;
        queued--;
        const char *host = host_override ? host_override
            : r->action != REQUEST_POLICY && val[K_PHOST] && *val[K_PHOST] ? val[K_PHOST]
            : REGION_HOST[r->action == REQUEST_POLICY ? r->server : server_index];
        char url[512], req[16], *body = NULL;
        snprintf(url, sizeof url, "http://%s/agp", host);
        snprintf(req, sizeof req, "%d", r->action);
        append(&body, "req=", req, "");
        if (!strstr(r->form ? r->form : "", "&token=")) form_add(&body, "token", logged_in ? get_val(K_TOKEN) : "");
        for (int i = 0; i < nparams; i++) form_add(&body, params[i].name, params[i].value);
        if (r->form) append(&body, r->form, "", "");
        pthread_mutex_unlock(&mu);

        cJSON *answer;
        int state = post(curl, url, body, &answer);
        free(body);

        pthread_mutex_lock(&mu);
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += ACK_WAIT;
        while (running && !acked && pthread_cond_timedwait(&cv, &mu, &until) == 0) {}
        long grace = acked ? acked_at + ACK_GRACE - now_ms() : 0;
        if (grace > 0) {
            pthread_mutex_unlock(&mu);
            struct timespec pause = { 0, grace * 1000000L };
            nanosleep(&pause, NULL);
            pthread_mutex_lock(&mu);
        }
        if (running) {
            publish(r, state, answer);
            acked = 0;
            pthread_mutex_unlock(&mu);
            (*env)->CallStaticVoidMethod(env, helper, on_http_state, (jint)state);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            pthread_mutex_lock(&mu);
        }
        cJSON_Delete(answer);
        free(r->form);
        free(r);
    }
    pthread_mutex_unlock(&mu);
    curl_easy_cleanup(curl);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* starts the worker once; called with mu held */
static void start_worker(void)
{
    if (running) return;
    running = 1;
    pthread_create(&worker_thread, NULL, worker, NULL);
}

/* queues a request: pairs of (const char *name, jstring value) after n */
static void enqueue(JNIEnv *env, int action, int n, ...)
{
    Req *r = calloc(1, sizeof *r);
    r->action = action;
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) {
        const char *name = va_arg(ap, const char *);
        char *v = jcopy(env, va_arg(ap, jstring));
        form_add(&r->form, name, v);
        if (action == REQUEST_POLICY) r->server = atoi(v) >= 1 && atoi(v) <= 6 ? atoi(v) : 0; /* others: cn */
        free(v);
    }
    va_end(ap);
    pthread_mutex_lock(&mu);
    if (bind_target && (action == MAIL_REBIND || action == MOBILE_REBIND)) form_add(&r->form, "target", bind_target);
    if (tail) tail->next = r; else head = r;
    tail = r;
    queued++;
    start_worker();
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

static void remember_target(JNIEnv *env, jstring target)
{
    char *t = jcopy(env, target);
    pthread_mutex_lock(&mu);
    free(bind_target);
    bind_target = t;
    pthread_mutex_unlock(&mu);
}

/* ---- JNI ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, "com/norlavex/platform/natives/AGPNativeHelper");
    if (!c) return JNI_ERR;
    jvm = vm;
    helper = (*env)->NewGlobalRef(env, c);
    on_http_state = (*env)->GetStaticMethodID(env, helper, "onHttpState", "(I)V");
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

static jstring jstr(JNIEnv *env, int k)
{
    pthread_mutex_lock(&mu);
    if (k == K_MSG && !acked) { acked = 1; acked_at = now_ms(); pthread_cond_broadcast(&cv); }
    jstring s = (*env)->NewStringUTF(env, get_val(k));
    pthread_mutex_unlock(&mu);
    return s;
}

#define GETTER(name, k) JNIEXPORT jstring JFN(name)(JNIEnv *env, jclass c) { return jstr(env, k); }
GETTER(getAccountRegisterTime, K_REGTIME)
GETTER(getAccountExt, K_EXT)
GETTER(getAccountDeviceId, K_DEVICE)
GETTER(getAccountMail, K_MAIL)
GETTER(getAccountMobile, K_MOBILE)
GETTER(getPassportHost, K_PHOST)
GETTER(getLoginToken, K_TOKEN)
GETTER(getLoginGameName, K_GAME)
GETTER(getLoginPassportAccount, K_ACCOUNT)
GETTER(getLoginPassportAccountId, K_UID)
GETTER(getPassportMessage, K_MSG)
GETTER(getIsNew, K_ISNEW)
GETTER(getIdentityNumber, K_IDNUM)
GETTER(getAgreementURI, K_AGREE)
GETTER(getPortalURL, K_PORTAL)
GETTER(getPolicyURI, K_POLICY)
GETTER(getPayResult, K_PAY)
GETTER(getQueryPayResult, K_RECORDS)
GETTER(getClientVersionStatus, K_VERSION)

JNIEXPORT jboolean JFN(isLogin)(JNIEnv *env, jclass c) { return logged_in ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JFN(getPassportResponse)(JNIEnv *env, jclass c) { return last_response; }
JNIEXPORT jint JFN(getPassportLoginAction)(JNIEnv *env, jclass c) { return login_action; }
JNIEXPORT jint JFN(getPassportRequestAction)(JNIEnv *env, jclass c) { return last_action; }

/* the activity of the given type, or NULL; called with mu held */
static cJSON *activity_item(JNIEnv *env, jstring type, const char *field)
{
    char *t = jcopy(env, type);
    cJSON *it = cJSON_GetObjectItem(cJSON_GetObjectItem(activities, t), field);
    free(t);
    return it;
}

static jstring activity_string(JNIEnv *env, jstring type, const char *field)
{
    pthread_mutex_lock(&mu);
    cJSON *it = activity_item(env, type, field);
    jstring s = (*env)->NewStringUTF(env, cJSON_IsString(it) ? it->valuestring : "");
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT jstring JFN(getActivityLink)(JNIEnv *env, jclass c, jstring t) { return activity_string(env, t, "link"); }
JNIEXPORT jstring JFN(getActivityTitle)(JNIEnv *env, jclass c, jstring t) { return activity_string(env, t, "title"); }
JNIEXPORT jstring JFN(getActivityDescription)(JNIEnv *env, jclass c, jstring t) { return activity_string(env, t, "description"); }

JNIEXPORT jint JFN(getActivityImageNum)(JNIEnv *env, jclass c, jstring t)
{
    pthread_mutex_lock(&mu);
    int n = cJSON_GetArraySize(activity_item(env, t, "images"));
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jobjectArray JFN(getActivityImages)(JNIEnv *env, jclass c, jstring t)
{
    pthread_mutex_lock(&mu);
    cJSON *images = activity_item(env, t, "images");
    int n = cJSON_GetArraySize(images), i = 0;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    cJSON *img;
    cJSON_ArrayForEach(img, images) {
        jstring s = (*env)->NewStringUTF(env, cJSON_IsString(img) ? img->valuestring : "");
        (*env)->SetObjectArrayElement(env, a, i++, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&mu);
    return a;
}

/* request methods: arguments named as their callers really pass them */
typedef jstring S;
JNIEXPORT void JFN(requestEglsCaptchaSend)(JNIEnv *e, jclass c, S target, S kind, S purpose)
{ char *p = jcopy(e, purpose); enqueue(e, atoi(p), 2, "target", target, "kind", kind); free(p); }
JNIEXPORT void JFN(requestEglsCaptchaValidate)(JNIEnv *e, jclass c, S captcha)
{ enqueue(e, CAPTCHA_VALIDATE, 1, "captcha", captcha); }
JNIEXPORT void JFN(requestEglsIdentityCardVerify)(JNIEnv *e, jclass c, S realName, S idNumber)
{ enqueue(e, REAL_NAME_AUTHENTICATION, 2, "realName", realName, "idNumber", idNumber); }
JNIEXPORT void JFN(requestEglsGuestLogin)(JNIEnv *e, jclass c, S udid) { enqueue(e, 8, 1, "udid", udid); }
JNIEXPORT void JFN(requestEglsAccountLogin)(JNIEnv *e, jclass c, S account, S password)
{ enqueue(e, LOGIN, 2, "account", account, "password", password); }
JNIEXPORT void JFN(requestEglsAccountQuery)(JNIEnv *e, jclass c, S token) { enqueue(e, QUERY_ACCOUNT, 1, "token", token); }
JNIEXPORT void JFN(requestChannelAuth)(JNIEnv *e, jclass c, S action, S uid, S channelToken, S extra)
{ char *a = jcopy(e, action); enqueue(e, atoi(a), 3, "uid", uid, "channelToken", channelToken, "extra", extra); free(a); }
JNIEXPORT void JFN(requestChannelBind)(JNIEnv *e, jclass c, S action, S channelToken, S uid)
{ char *a = jcopy(e, action); enqueue(e, atoi(a), 2, "channelToken", channelToken, "uid", uid); free(a); }
JNIEXPORT void JFN(requestEglsRegister)(JNIEnv *e, jclass c, S account, S password)
{ enqueue(e, REGISTER_ACCOUNT, 2, "account", account, "password", password); }
JNIEXPORT void JFN(requestEglsBind)(JNIEnv *e, jclass c, S account, S password)
{ enqueue(e, BIND_LOGIN_QUICK, 2, "account", account, "password", password); }
JNIEXPORT void JFN(requestEglsMobileVerifyForRegister)(JNIEnv *e, jclass c, S mobile)
{ enqueue(e, SEND_MOBILE_REGISTER_AUTH_CODE, 1, "target", mobile); }
JNIEXPORT void JFN(requestEglsMailVerifyForRegister)(JNIEnv *e, jclass c, S mail)
{ enqueue(e, SEND_MAIL_REGISTER_AUTH_CODE, 1, "target", mail); }
JNIEXPORT void JFN(requestEglsMobileVerifyForBind)(JNIEnv *e, jclass c, S mobile)
{ remember_target(e, mobile); enqueue(e, SEND_MOBILE_AUTH_CODE, 1, "target", mobile); }
JNIEXPORT void JFN(requestEglsMailVerifyForBind)(JNIEnv *e, jclass c, S mail)
{ remember_target(e, mail); enqueue(e, SEND_MAIL_AUTH_CODE, 1, "target", mail); }
JNIEXPORT void JFN(requestEglsMobileRegister)(JNIEnv *e, jclass c, S mobile, S password, S code)
{ enqueue(e, REGISTER_MOBILE, 3, "target", mobile, "password", password, "code", code); }
JNIEXPORT void JFN(requestEglsMailRegister)(JNIEnv *e, jclass c, S mail, S password, S code)
{ enqueue(e, REGISTER_MAIL, 3, "target", mail, "password", password, "code", code); }
JNIEXPORT void JFN(requestEglsMobileBind)(JNIEnv *e, jclass c, S target, S password, S code, S captcha)
{ enqueue(e, BIND_MOBILE, 4, "target", target, "password", password, "code", code, "captcha", captcha); }
JNIEXPORT void JFN(requestEglsMailBind)(JNIEnv *e, jclass c, S target, S password, S code, S captcha)
{ enqueue(e, BIND_MAIL, 4, "target", target, "password", password, "code", code, "captcha", captcha); }
JNIEXPORT void JFN(requestEglsMobileRebind)(JNIEnv *e, jclass c, S code, S captcha)
{ enqueue(e, MOBILE_REBIND, 2, "code", code, "captcha", captcha); }
JNIEXPORT void JFN(requestEglsMailRebind)(JNIEnv *e, jclass c, S code, S captcha)
{ enqueue(e, MAIL_REBIND, 2, "code", code, "captcha", captcha); }
JNIEXPORT void JFN(requestEglsPasswordReset)(JNIEnv *e, jclass c, S account, S code)
{ enqueue(e, RESET_PASSWORD_MAIL, 2, "account", account, "code", code); }
JNIEXPORT void JFN(requestEglsPasswordModify)(JNIEnv *e, jclass c, S oldPassword, S newPassword)
{ enqueue(e, CHANGE_PASSWORD, 2, "old", oldPassword, "new", newPassword); }
JNIEXPORT void JFN(requestEglsSdkProfile)(JNIEnv *e, jclass c, S server) { enqueue(e, REQUEST_POLICY, 1, "server", server); }
JNIEXPORT void JFN(requestEglsSdkActivity)(JNIEnv *e, jclass c, S type) { enqueue(e, SDK_ACTIVITY, 1, "type", type); }

#define PAY3(name, action) JNIEXPORT void JFN(name)(JNIEnv *e, jclass c, S productId, S amount, S cpOrderInfo) \
{ enqueue(e, action, 3, "productId", productId, "amount", amount, "cpOrderInfo", cpOrderInfo); }
PAY3(aliPay, ALI)
PAY3(aliPayWeb, ALI_WEB)
PAY3(wxPay, WX)
PAY3(googlePay, GOOGLE)
PAY3(oneStorePay, ONE_STORE)
JNIEXPORT void JFN(myCardPay)(JNIEnv *e, jclass c, S productId, S amount, S cpOrderInfo, S productName, S type, S sandbox)
{ enqueue(e, MYCARD, 6, "productId", productId, "amount", amount, "cpOrderInfo", cpOrderInfo,
          "productName", productName, "type", type, "sandbox", sandbox); }
JNIEXPORT void JFN(cardPay)(JNIEnv *e, jclass c, S productId, S amount, S cpOrderInfo, S payWay, S cardNo, S cardPassword)
{ enqueue(e, CARD, 6, "productId", productId, "amount", amount, "cpOrderInfo", cpOrderInfo,
          "payWay", payWay, "cardNo", cardNo, "cardPassword", cardPassword); }
JNIEXPORT void JFN(gashPay)(JNIEnv *e, jclass c, S productId, S amount, S cpOrderInfo, S currency, S deviceTag)
{ enqueue(e, GASH, 5, "productId", productId, "amount", amount, "cpOrderInfo", cpOrderInfo,
          "currency", currency, "deviceTag", deviceTag); }
JNIEXPORT void JFN(queryPay)(JNIEnv *e, jclass c) { enqueue(e, QUERY_PAY, 0); }

/* setters: client fields sent with every request */
static void set_param(JNIEnv *env, const char *name, jstring value)
{
    char *v = jcopy(env, value);
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nparams && strcmp(params[i].name, name)) i++;
    if (i == nparams) params[nparams++].name = name;
    free(params[i].value);
    params[i].value = v;
    pthread_mutex_unlock(&mu);
}

#define SETTER(name, field) JNIEXPORT void JFN(name)(JNIEnv *e, jclass c, S v) { set_param(e, field, v); }
SETTER(setQQAppId, "qqAppId")
SETTER(setAppId, "app")
SETTER(setPayAppId, "payAppId")
SETTER(setWeChatAppId, "weChatAppId")
SETTER(setGoogleClientId, "googleClientId")
SETTER(setALAppId, "alAppId")
SETTER(setRoleId, "roleId")
SETTER(setChannel, "channel")
SETTER(setUid, "uid")
SETTER(setVipLevel, "vipLevel")
SETTER(setLevel, "level")
SETTER(setGame, "game")
SETTER(setSdkVersion, "sdkVersion")
SETTER(setMacAddress, "mac")
SETTER(setSubgame, "subgame")
SETTER(setChip, "chip")
SETTER(setAdid, "adid")
SETTER(setPlatformDevice, "device")
SETTER(setBrand, "brand")
SETTER(setPlatformVersion, "platformVersion")
SETTER(setUdid, "udid")
SETTER(setPlatformIsRoot, "root")
SETTER(setVersion, "version")
SETTER(setPackageName, "packageName")
SETTER(setWifi, "wifi")
SETTER(setADFrom, "adFrom")
SETTER(setPayExtra, "payExtra")
SETTER(setOneStoreAppId, "oneStoreAppId")
SETTER(setLocale, "locale")

JNIEXPORT void JFN(setPassportHost)(JNIEnv *e, jclass c, S host)
{
    char *h = jcopy(e, host);
    pthread_mutex_lock(&mu);
    free(host_override);
    host_override = *h ? h : (free(h), NULL);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JFN(setShowLog)(JNIEnv *e, jclass c, S tag, S isShow)
{
    char *s = jcopy(e, isShow);
    show_log = !strcmp(s, "true");
    free(s);
}

/* lifecycle: requests start the worker by themselves, so init() only does it ahead of time */
JNIEXPORT void JFN(init)(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&mu);
    start_worker();
    pthread_mutex_unlock(&mu);
}

/* the number of requests waiting to be sent */
JNIEXPORT jint JFN(run)(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&mu);
    int n = queued;
    pthread_mutex_unlock(&mu);
    return n;
}

/* stops the worker, drops waiting requests and ends the session */
JNIEXPORT void JFN(destroy)(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&mu);
    int was = running;
    running = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (was && !pthread_equal(pthread_self(), worker_thread)) pthread_join(worker_thread, NULL);
    pthread_mutex_lock(&mu);
    while (head) { Req *r = head; head = r->next; free(r->form); free(r); }
    tail = NULL;
    queued = 0;
    acked = 1;
    logged_in = 0;
    for (int k = 0; k < SESSION_KEYS; k++) set_val(k, NULL);
    pthread_mutex_unlock(&mu);
}
