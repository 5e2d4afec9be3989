/*
 * Names the two encodings a CA may use for DN bytes.
 */
package kz.prilano.core.convertors;

public enum CaEncoding {
    WIN1251K, RK1048
}
