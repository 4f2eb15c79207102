/*
 * Acts as a reflection proxy handler that passes each interface call to native code, together with
 * the method name reduced to an int hash.
 */
package com.torleno.torleno;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class JniBridge implements InvocationHandler {

    private long m_pNativeImpl;

    public JniBridge(long pNativeImpl) {
        m_pNativeImpl = pNativeImpl;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String strName = method.getName();
        // Worked example: the hash starts at 5381, and each character multiplies it by 33 and adds
        // the char, wrapping on int overflow. Overloads sharing a name get the same hash.
        int nHash = 5381;
        for (int i=0;i<strName.length();i++)
            nHash = 33*nHash+strName.charAt(i);
        return invokeNative(proxy,nHash,args);
    }

    public native Object invokeNative(Object proxy, int nHash, Object[] args);
}
