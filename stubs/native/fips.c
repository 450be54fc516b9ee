/*
 * STAND-IN, not the real native FIPS library: a small working replacement for libfips, which
 * FipsUtility loads with System.loadLibrary("fips"). It is no certified FIPS module: it does AES
 * (ECB, CBC; PKCS5Padding, NoPadding) and HMAC-SHA* through OpenSSL's libcrypto (EVP) and
 * throws com.dalberex.internal.fips.FipsException with that class's error codes.
 *
 * Build (Debian: libssl-dev):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libfips.so fips.c -lcrypto
 * and put its directory on java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/core_names.h>

/* FipsException codes */
#define E_MEMORY	1
#define E_OUTPUT	2
#define E_PADDING	3
#define E_KEYSIZE	5
#define E_PARAMS	6
#define E_IVLEN		7
#define E_BLOCKSIZE	8
#define E_MISSING	10
#define E_NOTFIPS	12
#define E_CRYPTO	13
#define E_NOTINIT	14
#define E_ALGO		16
#define E_UNSUPPORTED	17
#define E_INITFAIL	18

/* modes FipsUtility passes */
#define MODE_ENCRYPT	0
#define MODE_DECRYPT	1
#define MODE_HMAC	2

#define AES_BLOCK	16

typedef struct {
	int mode;
	int padding;
	size_t total;		/* cipher input so far, to tell a partial block at the end */
	EVP_CIPHER_CTX *cipher;
	EVP_MAC_CTX *mac;
} fips_ctx;

static int initialized = 0;

static jint fail(JNIEnv *env, int code)
{
	char ec[12];
	jclass cls = (*env)->FindClass(env, "com/dalberex/internal/fips/FipsException");

	snprintf(ec, sizeof ec, "%d", code);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, ec);
	return -1;
}

static void free_ctx(fips_ctx *c)
{
	EVP_CIPHER_CTX_free(c->cipher);
	EVP_MAC_CTX_free(c->mac);
	free(c);
}

/* Copies n bytes to out[off..]; E_OUTPUT if they do not fit. */
static int put_out(JNIEnv *env, jbyteArray out, jint off, const unsigned char *buf, int n)
{
	if (n == 0)
		return 0;
	if (out == NULL || off < 0 || off > (*env)->GetArrayLength(env, out) - n)
		return E_OUTPUT;
	(*env)->SetByteArrayRegion(env, out, off, n, (const jbyte *) buf);
	return 0;
}

/* AES/ECB|CBC/PKCS5Padding|NoPadding with a 16, 24 or 32 byte key. */
static int aes_init(fips_ctx *c, const char *algo, const unsigned char *key, int klen,
		const unsigned char *iv, int ivlen)
{
	char name[64], *mode, *pad;
	const EVP_CIPHER *cipher;
	int cbc;

	if (strlen(algo) >= sizeof name)
		return E_UNSUPPORTED;
	strcpy(name, algo);
	mode = strchr(name, '/');
	pad = mode == NULL ? NULL : strchr(mode + 1, '/');
	if (mode != NULL)
		*mode++ = '\0';
	if (pad != NULL)
		*pad++ = '\0';
	if (strcasecmp(name, "AES") != 0)
		return E_NOTFIPS;
	if (mode == NULL || pad == NULL)
		return E_UNSUPPORTED;
	if (strcasecmp(mode, "CBC") == 0)
		cbc = 1;
	else if (strcasecmp(mode, "ECB") == 0)
		cbc = 0;
	else
		return E_UNSUPPORTED;
	if (strcasecmp(pad, "PKCS5Padding") == 0)
		c->padding = 1;
	else if (strcasecmp(pad, "NoPadding") == 0)
		c->padding = 0;
	else
		return E_UNSUPPORTED;

	switch (klen) {
	case 16: cipher = cbc ? EVP_aes_128_cbc() : EVP_aes_128_ecb(); break;
	case 24: cipher = cbc ? EVP_aes_192_cbc() : EVP_aes_192_ecb(); break;
	case 32: cipher = cbc ? EVP_aes_256_cbc() : EVP_aes_256_ecb(); break;
	default: return E_KEYSIZE;
	}
	if (cbc && iv == NULL)
		return E_MISSING;
	if (cbc && ivlen != AES_BLOCK)
		return E_IVLEN;

	if ((c->cipher = EVP_CIPHER_CTX_new()) == NULL)
		return E_MEMORY;
	if (!EVP_CipherInit_ex(c->cipher, cipher, NULL, key, cbc ? iv : NULL,
			c->mode == MODE_ENCRYPT)
			|| !EVP_CIPHER_CTX_set_padding(c->cipher, c->padding))
		return E_CRYPTO;
	return 0;
}

/* HmacSHA1, HmacSHA256, ...: the digest is the name after "Hmac". */
static int hmac_init(fips_ctx *c, const char *algo, const unsigned char *key, int klen)
{
	OSSL_PARAM params[2];
	EVP_MAC *mac;
	const char *digest = algo + 4;

	if (strncasecmp(algo, "Hmac", 4) != 0)
		return E_UNSUPPORTED;
	if (strncasecmp(digest, "SHA", 3) != 0)
		return E_NOTFIPS;
	if ((mac = EVP_MAC_fetch(NULL, "HMAC", NULL)) == NULL)
		return E_CRYPTO;
	c->mac = EVP_MAC_CTX_new(mac);
	EVP_MAC_free(mac);
	if (c->mac == NULL)
		return E_MEMORY;
	params[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *) digest, 0);
	params[1] = OSSL_PARAM_construct_end();
	if (!EVP_MAC_CTX_set_params(c->mac, params))
		return E_UNSUPPORTED;
	if (!EVP_MAC_init(c->mac, key, klen, NULL))
		return E_CRYPTO;
	return 0;
}

static jint crypt_init(JNIEnv *env, fips_ctx **out, jbyteArray key, jint mode, jstring algo,
		jbyteArray iv)
{
	fips_ctx *c;
	const char *name;
	jbyte *k, *v = NULL;
	int err;

	if (!initialized)
		return fail(env, E_NOTINIT);
	if (algo == NULL)
		return fail(env, E_ALGO);
	if (key == NULL)
		return fail(env, E_MISSING);
	if (mode != MODE_ENCRYPT && mode != MODE_DECRYPT && mode != MODE_HMAC)
		return fail(env, E_PARAMS);
	if ((c = calloc(1, sizeof *c)) == NULL)
		return fail(env, E_MEMORY);
	c->mode = mode;

	name = (*env)->GetStringUTFChars(env, algo, NULL);
	k = (*env)->GetByteArrayElements(env, key, NULL);
	if (iv != NULL)
		v = (*env)->GetByteArrayElements(env, iv, NULL);
	if (name == NULL || k == NULL || (iv != NULL && v == NULL))
		err = E_MEMORY;
	else if (mode == MODE_HMAC)
		err = hmac_init(c, name, (unsigned char *) k, (*env)->GetArrayLength(env, key));
	else
		err = aes_init(c, name, (unsigned char *) k, (*env)->GetArrayLength(env, key),
				(unsigned char *) v, iv == NULL ? 0 : (*env)->GetArrayLength(env, iv));
	if (v != NULL)
		(*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
	if (k != NULL)
		(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, algo, name);

	if (err != 0) {
		free_ctx(c);
		return fail(env, err);
	}
	*out = c;
	return 0;
}

static jint crypt_update(JNIEnv *env, fips_ctx *c, jbyteArray in, jint off, jint len,
		jbyteArray out, jint outoff)
{
	jbyte *data;
	unsigned char *buf;
	int n = 0, ok, err;

	if (c == NULL)
		return fail(env, E_MISSING);
	if (len == 0)
		return 0;
	if (in == NULL)
		return fail(env, E_MISSING);
	if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, in) - len)
		return fail(env, E_PARAMS);
	if ((data = (*env)->GetByteArrayElements(env, in, NULL)) == NULL)
		return fail(env, E_MEMORY);

	if (c->mode == MODE_HMAC) {
		ok = EVP_MAC_update(c->mac, (unsigned char *) data + off, len);
		(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
		return ok ? 0 : fail(env, E_CRYPTO);
	}
	if ((buf = malloc((size_t) len + AES_BLOCK)) == NULL) {
		(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
		return fail(env, E_MEMORY);
	}
	ok = EVP_CipherUpdate(c->cipher, buf, &n, (unsigned char *) data + off, len);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	c->total += len;
	err = !ok ? E_CRYPTO : put_out(env, out, outoff, buf, n);
	free(buf);
	return err != 0 ? fail(env, err) : n;
}

/* Finishes the operation and frees the context, also on failure. */
static jint crypt_final(JNIEnv *env, fips_ctx *c, jbyteArray out, jint off)
{
	unsigned char buf[EVP_MAX_MD_SIZE > 2 * AES_BLOCK ? EVP_MAX_MD_SIZE : 2 * AES_BLOCK];
	size_t mlen = 0;
	int n = 0, err = 0;

	if (c == NULL)
		return fail(env, E_MISSING);
	if (c->mode == MODE_HMAC) {
		if (!EVP_MAC_final(c->mac, buf, &mlen, sizeof buf))
			err = E_CRYPTO;
		n = (int) mlen;
	} else if ((!c->padding || c->mode == MODE_DECRYPT) && c->total % AES_BLOCK != 0) {
		err = E_BLOCKSIZE;
	} else if (!EVP_CipherFinal_ex(c->cipher, buf, &n)) {
		err = c->mode == MODE_DECRYPT ? E_PADDING : E_CRYPTO;
	}
	free_ctx(c);
	if (err == 0)
		err = put_out(env, out, off, buf, n);
	return err != 0 ? fail(env, err) : n;
}

/* AES-128 known answer from FIPS-197 appendix C.1 */
static int self_test(void)
{
	static const unsigned char key[16] = {
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
		0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };
	static const unsigned char pt[16] = {
		0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
		0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff };
	static const unsigned char ct[16] = {
		0x69, 0xc4, 0xe0, 0xd8, 0x6a, 0x7b, 0x04, 0x30,
		0xd8, 0xcd, 0xb7, 0x80, 0x70, 0xb4, 0xc5, 0x5a };
	unsigned char out[2 * AES_BLOCK];
	int n = 0, ok;
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();

	ok = c != NULL && EVP_EncryptInit_ex(c, EVP_aes_128_ecb(), NULL, key, NULL)
			&& EVP_CIPHER_CTX_set_padding(c, 0)
			&& EVP_EncryptUpdate(c, out, &n, pt, sizeof pt)
			&& n == AES_BLOCK && memcmp(out, ct, AES_BLOCK) == 0;
	EVP_CIPHER_CTX_free(c);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeInitialize(JNIEnv *env,
		jobject self)
{
	if (!self_test())
		return fail(env, E_INITFAIL);
	initialized = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeFinalize(JNIEnv *env,
		jclass cls)
{
	initialized = 0;
	return 0;
}

/* The context pointer travels in ctx[0]: a jint on 32-bit JVMs, a jlong otherwise. */

static fips_ctx *get32(JNIEnv *env, jintArray ctx)
{
	jint p = 0;

	if (ctx != NULL && (*env)->GetArrayLength(env, ctx) > 0)
		(*env)->GetIntArrayRegion(env, ctx, 0, 1, &p);
	return (fips_ctx *) (intptr_t) p;
}

static void set32(JNIEnv *env, jintArray ctx, fips_ctx *c)
{
	jint p = (jint) (intptr_t) c;

	(*env)->SetIntArrayRegion(env, ctx, 0, 1, &p);
}

static fips_ctx *get64(JNIEnv *env, jlongArray ctx)
{
	jlong p = 0;

	if (ctx != NULL && (*env)->GetArrayLength(env, ctx) > 0)
		(*env)->GetLongArrayRegion(env, ctx, 0, 1, &p);
	return (fips_ctx *) (intptr_t) p;
}

static void set64(JNIEnv *env, jlongArray ctx, fips_ctx *c)
{
	jlong p = (jlong) (intptr_t) c;

	(*env)->SetLongArrayRegion(env, ctx, 0, 1, &p);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptInit32(JNIEnv *env,
		jobject self, jintArray ctx, jbyteArray key, jint mode, jstring algo, jbyteArray iv)
{
	fips_ctx *c = NULL;

	if (ctx == NULL || (*env)->GetArrayLength(env, ctx) < 1)
		return fail(env, E_MISSING);
	if (crypt_init(env, &c, key, mode, algo, iv) != 0)
		return -1;
	set32(env, ctx, c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptInit64(JNIEnv *env,
		jobject self, jlongArray ctx, jbyteArray key, jint mode, jstring algo, jbyteArray iv)
{
	fips_ctx *c = NULL;

	if (ctx == NULL || (*env)->GetArrayLength(env, ctx) < 1)
		return fail(env, E_MISSING);
	if (crypt_init(env, &c, key, mode, algo, iv) != 0)
		return -1;
	set64(env, ctx, c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptUpdate32(JNIEnv *env,
		jobject self, jintArray ctx, jbyteArray in, jint off, jint len, jbyteArray out,
		jint outoff)
{
	return crypt_update(env, get32(env, ctx), in, off, len, out, outoff);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptUpdate64(JNIEnv *env,
		jobject self, jlongArray ctx, jbyteArray in, jint off, jint len, jbyteArray out,
		jint outoff)
{
	return crypt_update(env, get64(env, ctx), in, off, len, out, outoff);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptFinal32(JNIEnv *env,
		jobject self, jintArray ctx, jbyteArray out, jint off)
{
	fips_ctx *c = get32(env, ctx);

	if (c != NULL)
		set32(env, ctx, NULL);
	return crypt_final(env, c, out, off);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptFinal64(JNIEnv *env,
		jobject self, jlongArray ctx, jbyteArray out, jint off)
{
	fips_ctx *c = get64(env, ctx);

	if (c != NULL)
		set64(env, ctx, NULL);
	return crypt_final(env, c, out, off);
}
