/*
 * Nearable colours used as the state value in cloud records, with UNKNOWN alongside the named
 * colours.
 */
package com.estimote.coresdk.cloud.model;

/**
 * A nearable's colour, its state in the cloud.
 */
public enum Color {
    MINT_COCKTAIL,
    BLUEBERRY_PIE,
    ICY_MARSHMALLOW,
    SWEET_BEETROOT,
    LEMON_TART,
    CANDY_FLOSS,
    VANILLA_JELLO,
    LIQUORICE_SWIRL,
    WHITE,
    TRANSPARENT,
    UNKNOWN
}
