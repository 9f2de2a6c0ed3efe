package misc;

/**
 * Empty class with no members.
 */
public class InternalStorageContentProvider  {
}
