/*
 * Names the single audio source kind, STREAM, passed by ordinal.
 */
package com.soltevo.hamid_kasri;

/**
 * How the player gets its audio. Its ordinal travels as the PLAYER_TYPE extra: STREAM is 0.
 */
enum PlayerType {
    STREAM
}
