/*
 * Java serialization over Context file streams. writeObject replaces the named file with one
 * object, and readObject reads that first object back. Both close their stream in finally, even
 * when serialization throws.
 */
package com.obmevik.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized objects in the app's private files. Reading a file that was never written throws
 * FileNotFoundException.
 */
public class FileManager {

    public static Object readObject(Context context, String name) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void writeObject(Context context, String name, Object object) throws IOException {
        // MODE_PRIVATE truncates any earlier content rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }
}
