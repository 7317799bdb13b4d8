/*
 * Stand-in for the host platform's list data provider (the list reads its rows from the store).
 */
package kd.bos.mvc.list;

public class ListDataProvider {
}
