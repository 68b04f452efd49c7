/*
 * Gives one read interface over a form field, whether it came from a parsed FileItem or a streamed
 * FileItemStream, so parseItem serves both upload paths. Exactly one of the two fields is set, by
 * the constructor used, and every method checks the parsed item first.
 */
package beldetia.jchem.importer.resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.util.Streams;

class GenericFieldItem {

    private FileItemStream streamItem;
    private FileItem item;


    /**
     * Both constructors refuse file parts, so only fields can be wrapped.
     */
    GenericFieldItem(FileItem item) {
        if (!item.isFormField()) {
            throw new IllegalStateException("Item is not a field!");
        }
        this.item = item;
    }

    GenericFieldItem(FileItemStream streamItem) {
        if (!streamItem.isFormField()) {
            throw new IllegalStateException("Item is not a field!");
        }
        this.streamItem = streamItem;
    }

    public String getFieldName() {
        if (item != null) {
            return item.getFieldName();
        }

        return streamItem.getFieldName();
    }

    public String getValue() throws IOException {
        if (item != null) {
            return item.getString();
        }

        // A streamed item can be opened once, so for one field use either getValue or openStream,
        // not both.
        return Streams.asString(streamItem.openStream());
    }

    public InputStream openStream() throws IOException {
        if (item != null) {
            return item.getInputStream();
        }

        return streamItem.openStream();
    }

    public String getContentType() {
        if (item != null) {
            return item.getContentType();
        }

        return streamItem.getContentType();
    }
}
