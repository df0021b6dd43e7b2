package com.valmevia.tools;

/**
 * Otro nombre de la traza de la aplicacion: todo pasa a {@link l}
 */
public class Logger extends l {
}
