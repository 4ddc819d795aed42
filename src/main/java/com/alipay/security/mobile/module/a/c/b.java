/*
 * Adapts the a_2 interface to a static sdk object, converting request and result types on the way.
 * The static a(Context) creates the single instance on its first call, and obtains the sdk object
 * from q.a(context) at the same time. Every instance method dereferences sdk, which is only set
 * there, so a(Context) must run first with a non-null context. Each instance method forwards to
 * the matching sdk method and copies fields from the returned result into this module's own type.
 * When sdk returns null, the method returns null.
 */
package com.alipay.security.mobile.module.a.c;

import android.content.Context;

import com.alipay.security.mobile.module.a.b.c;
import com.alipay.security.mobile.module.a.b.d;
import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;
import com.xiaomi.gamecenter.sdk.o;
import com.xiaomi.gamecenter.sdk.q;

import java.util.HashMap;

public final class b implements a_2 {
    private static a_2 instance;
    private static o sdk;

    /**
     * A null context returns null without creating anything. Once the instance exists, any later
     * non-null context gets the same instance, and that context is not used.
     */
    public static a_2 a(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            sdk = q.a(context);
            instance = new b();
        }
        return instance;
    }

    @Override // com.alipay.security.mobile.module.a.c.a_2
    public final com.alipay.security.mobile.module.a.b.a_2 a(String str, String str2, String str3, String str4) {
        AppListResult result = sdk.a(str, str2, str3, str4);
        if (result == null) {
            return null;
        }
        // The constructor takes result.c first and then result.b. The result's d and e are copied
        // afterwards into the fields c and d.
        com.alipay.security.mobile.module.a.b.a_2 appList = new com.alipay.security.mobile.module.a.b.a_2(result.c, result.b);
        appList.c = result.d;
        appList.d = result.e;
        return appList;
    }

    @Override // com.alipay.security.mobile.module.a.c.a_2
    public final c a(d dVar) {
        DeviceDataReportRequest deviceDataReportRequest = new DeviceDataReportRequest();
        // Each of the eight string fields passes through the same helper b before the request is
        // sent.
        deviceDataReportRequest.a = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.a);
        deviceDataReportRequest.b = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.b);
        deviceDataReportRequest.c = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.c);
        deviceDataReportRequest.d = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.d);
        deviceDataReportRequest.e = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.e);
        deviceDataReportRequest.f = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.f);
        deviceDataReportRequest.g = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.g);
        deviceDataReportRequest.h = com.alipay.security.mobile.module.commonutils.a_2.b(dVar.h);
        // A null map is replaced by an empty HashMap, so the request never carries a null i.
        deviceDataReportRequest.i = dVar.i == null ? new HashMap<>() : dVar.i;
        DeviceDataReportResult result = sdk.a(deviceDataReportRequest);
        c cVar = new c();
        if (result == null) {
            return null;
        }
        // The fields do not keep their letters for c, d and e: result.d goes to c, result.e to d,
        // and result.c to e. The other fields keep their letters.
        cVar.c = result.d;
        cVar.d = result.e;
        cVar.a = result.a;
        cVar.b = result.b;
        cVar.e = result.c;
        cVar.f = result.f;
        cVar.g = result.g;
        cVar.h = result.h;
        cVar.i = result.i;
        return cVar;
    }

    @Override // com.alipay.security.mobile.module.a.c.a_2
    public final boolean a(String str) {
        return sdk.a(str);
    }
}
