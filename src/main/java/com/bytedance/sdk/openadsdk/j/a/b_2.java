/*
 * Collects request fields through chained setters and turns them into a JSON payload in a(). Each
 * setter stores one value and returns the same instance typed as T, and nothing is checked until
 * a() runs. a() always writes a fixed set of entries, including the creation time, a nested device
 * object from o() and the int from k(). It adds the other fields only when they are non-empty
 * strings or, for i(), a positive number.
 */
package com.bytedance.sdk.openadsdk.j.a;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.bytedance.JProtect;
import com.bytedance.sdk.component.b.a.f_2;
import com.bytedance.sdk.component.utils.l_2;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.b.g_2;
import com.bytedance.sdk.openadsdk.core.h_2;
import com.bytedance.sdk.openadsdk.core.o_2;
import com.bytedance.sdk.openadsdk.utils.ab;

import org.json.JSONObject;

/**
 * T is the concrete subclass type, so setters inherited by a subclass return that subclass and its
 * own setters can follow in the same chain.
 */
public class b_2<T extends b_2> implements a_2 {

    private final String d = f_2.f1697614735155dc("");
    private String k;
    /**
     * Taken once at construction and truncated to whole seconds, so every a() call on one instance
     * reports the same time; for example, 1700000000999 ms becomes 1700000000.
     */
    private long timeSeconds = System.currentTimeMillis() / 1000;
    private String a;
    private String l;
    private int f = 0;
    private String b;
    private String i;
    private String c;
    private String g;

    private int h = 0;
    private String j;

    public b_2() {
    }

    public static b_2<b_2> b() {
        return new b_2<b_2>();
    }

    @JProtect
    @Keep
    private JSONObject o() {
        // Device details go into a nested object; one entry is the constant 1 and the rest come
        // from android.os.Build and helper calls. If any put throws, the remaining entries are
        // skipped and the partly filled object is returned.
        JSONObject reqOsInfo = new JSONObject();
        try {
            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""), 1);
            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""), Build.MODEL);
            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""), Build.MANUFACTURER);
            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""), ab.e());
            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""), ab.c());

            reqOsInfo.put(AdSlot.AdSlot1697614735137dc(""),
                    com.com.bytedance.overseas.sdk.b.a_2.a().b());

        } catch (Throwable ignored) {
        }

        return reqOsInfo;
    }

    private T self() {
        // This is an unchecked cast that holds only while T matches the runtime class, as it does
        // for instances made by b().
        return (T) this;
    }

    /**
     * Stored as f; a() writes it only when it is greater than zero, so 0 or a negative value
     * leaves the entry out.
     */
    public T a(int f) {
        this.f = f;
        return self();
    }

    public T c(String b) {
        this.b = b;
        return self();
    }

    public T d(String c) {
        this.c = c;
        return self();
    }

    public T e(String g) {
        this.g = g;
        return self();
    }

    public T f(String i) {
        this.i = i;
        return self();
    }

    public T g(String j) {
        this.j = j;
        return self();
    }

    public T a(String a) {
        this.a = a;
        return self();
    }

    /**
     * Stored as h; unlike f, a() writes it even when it is 0.
     */
    public T b(int h) {
        this.h = h;
        return self();
    }

    public String c() {
        return a;
    }

    public String d() {
        return k;
    }

    public String e() {
        return b;
    }

    public String f() {
        return c;
    }

    public String g() {
        // Returns "" instead of null when the source value is null or empty, so a() always has a
        // string to write.
        return TextUtils.isEmpty(g_2.g1697614735133dc("")) ? "" : g_2.g1697614735133dc("");
    }

    public T h(String l) {
        this.l = l;
        return self();
    }

    /**
     * Builds the JSON payload from the fields that have been set.
     */
    @JProtect
    @Keep
    @Override
    public JSONObject a() {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put(f_2.f1697614735155dc(""), g());
            mJsonObject.put(f_2.f1697614735155dc(""), ab.g());
            // 当前时间,单位s
            mJsonObject.put(f_2.f1697614735155dc(""), h());
            mJsonObject.put(f_2.f1697614735155dc(""), com.bytedance.sdk.component.utils.o_2.b(o_2.a()));
            // A null or empty value is replaced by "", which keeps the key present, because
            // org.json's put removes a key whose value is null.
            mJsonObject.put(f_2.f1697614735155dc(""),
                    TextUtils.isEmpty(h_2.b().d()) ? "" : h_2.b().d());
            // 返回设备端数据
            mJsonObject.put(f_2.f1697614735155dc(""), o());

            // TextUtils.isEmpty treats null and "" alike, so an unset optional field produces no
            // entry at all.
            if (!TextUtils.isEmpty(c())) {
                mJsonObject.put(f_2.f1697614735155dc(""), c());
            }

            mJsonObject.put(f_2.f1697614735155dc(""), k());
            if (!TextUtils.isEmpty(l())) {
                mJsonObject.put(f_2.f1697614735155dc(""), l());
            }
            if (!TextUtils.isEmpty(e())) {
                mJsonObject.put(f_2.f1697614735155dc(""), e());
            }
            if (!TextUtils.isEmpty(f())) {
                mJsonObject.put(f_2.f1697614735155dc(""), f());
            }

            if (i() > 0) {
                mJsonObject.put(f_2.f1697614735155dc(""), i());
            }

            if (!TextUtils.isEmpty(j())) {
                mJsonObject.put(f_2.f1697614735155dc(""), j());
            }

            if (!TextUtils.isEmpty(m())) {
                mJsonObject.put(f_2.f1697614735155dc(""), m());
            }

            if (!TextUtils.isEmpty(d())) {
                mJsonObject.put(f_2.f1697614735155dc(""), d());
            }

            if (!TextUtils.isEmpty(n())) {
                mJsonObject.put(f_2.f1697614735155dc(""), n());
            }

        } catch (Throwable e) {
            // Only the message is logged, and the object is still returned with every entry put
            // before the failure.
            l_2.e(f_2.f1697614735155dc(""), e.getMessage());
        }
        return mJsonObject;
    }

    public T b(String k) {
        this.k = k;
        return self();
    }

    public long h() {
        return timeSeconds;
    }

    public int i() {
        return f;
    }

    public String j() {
        return g;
    }

    public int k() {
        return h;
    }

    public String l() {
        return i;
    }

    public String m() {
        return j;
    }

    public String n() {
        return l;
    }
}
