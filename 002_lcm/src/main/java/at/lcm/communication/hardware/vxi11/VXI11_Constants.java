/*
 * Holds the ONC RPC program numbers, version numbers and procedure numbers for the three VXI-11
 * channels: core, async and interrupt. Each channel is named by its program and version pair, and
 * the procedure numbers listed under it pick the call within that program.
 */
package at.lcm.communication.hardware.vxi11;

public interface VXI11_Constants {
// VXI11 CORE CHANNEL
public static final int DEVICE_CORE =	395183;
public static final int DEVICE_CORE_VERSION  =	1;

/**
 * Core procedure numbers skip some values, so always refer to them by name.
 */
public static final int create_link_1	=10;
public static final int device_write_1	=11;
public static final int device_read_1	=12;
public static final int device_readstb_1	=13;
public static final int device_trigger_1	=14;
public static final int device_clear_1	=15;
public static final int device_remote_1	=16;
public static final int device_local_1	=17;
public static final int device_lock_1	=18;
public static final int device_unlock_1	=19;
public static final int device_enable_srq_1	=20;
public static final int device_docmd_1	=22;
public static final int destroy_link_1	=23;
public static final int create_intr_chan_1	=25;
public static final int destroy_intr_chan_1	=26;

// VXI11 ASYNC CHANNEL 
public static final int DEVICE_ASYNC =395184;
public static final int DEVICE_ASYNC_VERSION =1;
public static final int device_abort_1 =1 ;


//VXI11 INTR CHANNEL
public static final int DEVICE_INTR	=395185	;
public static final int DEVICE_INTR_VERSION	=1	;
public static final int device_intr_srq_1  =	30;
}
