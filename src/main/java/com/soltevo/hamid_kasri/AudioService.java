package com.soltevo.hamid_kasri;

/** Placeholder, replaced by issue 5. */
public class AudioService extends android.app.Service { public enum AudioState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
