/*
 * Told by RateHelper.switchRate which aspect it has just switched to.
 */
package net.prisario.config;

public interface RateCallback {
    void onSquare();

    void onRect();

    void onFull();
}
