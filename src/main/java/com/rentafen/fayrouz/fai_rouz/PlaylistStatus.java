/*
 * Lists the stages of loading, expanding and saving a playlist, with the outcomes each stage can
 * end in.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * The state a playlist manager stores in its preferences and sends with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
