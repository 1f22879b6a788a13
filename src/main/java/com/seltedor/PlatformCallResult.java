/*
 * Value object for the outcome of a platform call made from native code. calltype says whether the
 * call failed, returned with no later callback, or will call back, and t says which of d or s
 * holds the value. Each constructor sets t to match the field it fills, so readers should check t
 * before reading d or s.
 */
package com.seltedor;

public class PlatformCallResult {
    final public static int TypeNil = 0;
    final public static int TypeString = 1;
    final public static int TypeDouble = 2;
    
    final public static int CallTypeFailed = 0;
    final public static int CallTypeNoCallback = 1;
    final public static int CallTypeHasCallback = 2;
    
    public int calltype = CallTypeFailed;
    public int t = TypeNil;
    public double d;
    public String s;
    //t: 表示值的类型（存在c++中的lua_typetype类型）
    //s: 值为字符串
    //d: 值为double值（c++端转换为lua都转成double）
    //calltype 表示调用方式
    //calltype 为0，表示调用失败
    //calltype 为1，表示调用成功且有返回值，但lua不需要回调
    //其余值，表示调用成功，lua后续有回调，lua的function_id为该index
    public PlatformCallResult(int a_calltype, double a_d) {
        t = TypeDouble;
        calltype = a_calltype;
        d = a_d;
    }
    
    public PlatformCallResult(int a_calltype, String a_s) {
        t = TypeString;
        calltype = a_calltype;
        s = a_s;
    }
    
    public PlatformCallResult(int a_calltype) {
        t = TypeNil;
        calltype = a_calltype;
    }
}
