package com.estimote.coresdk.scanning.filter;

/**
 * Key of a filter kept by type.
 */
class FilterKey {
}
