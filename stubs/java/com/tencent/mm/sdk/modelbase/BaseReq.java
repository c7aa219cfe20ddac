/* Stand-in for the WeChat open SDK: only the members this app calls. It contacts nothing. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
