/*
 * A checked exception type with no fields, message or added behavior.
 */
package im.sum.viewer.filesutiles;

public class FileUploadException extends Exception {
}
