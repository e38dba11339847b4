package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** How the player takes remote tracks: it streams them, unless the cache has them downloaded. */
public enum PlayerType {
    STREAM
}
