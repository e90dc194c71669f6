/*
 * Stand-in for PEAK-System's PCAN-Basic driver library (libPCANBasic.so), which
 * PCAN.checkRequirements loads with System.loadLibrary("PCANBasic") before the API is used.
 * The API itself is the Java stand-in peak.can.basic, which needs no native code, so this
 * library holds nothing. The build compiles it with gcc into target/native.
 */
