package com.bellaro.ApplaudeSounds;

/** Whether remote tracks are streamed or played from the download cache. */
enum PlayerType { STREAM, OFFLINE }
