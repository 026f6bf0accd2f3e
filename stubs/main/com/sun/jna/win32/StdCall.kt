/*
 * Stand-in for JNA's `com.sun.jna.win32.StdCall` marker, compiled ahead of the JNA jar on the class
 * path so that the native stand-ins in stubs/native (libCrypt32.so, libkernel32.so) can be called here.
 * JNA's own marker extends `AltCallingConvention`, which asks for the 32-bit Windows "stdcall"
 * convention; JNA's native dispatch refuses that convention on any other system ("Unrecognized
 * calling convention: 63"), so `StdCallLibrary` interfaces such as jna-platform's Crypt32 and Kernel32
 * could not reach any library here. Without the marker they use the C convention, the only one on
 * 64-bit Linux (and on 64-bit Windows, where the two are the same).
 */
package com.sun.jna.win32

interface StdCall
