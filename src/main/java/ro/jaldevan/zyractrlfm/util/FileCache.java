/*
 * An empty class: it has no fields, no methods and no state.
 */
package ro.jaldevan.zyractrlfm.util;

public class FileCache
{
}
