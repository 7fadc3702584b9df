package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectLoader
{
    /**
     * Loads a serialized object from resources, starting from the root path. (normally src/)
     * If it is not in resources, then it loads it from "src/" + resourcepath
     *
     * @param resourcepath Usually starts with the path to the root of the project ex: /eta/...
     * @return An object that can be cast to something else
     */
    public static Object loadObjectFromResource(String resourcepath) throws IOException, ClassNotFoundException
    {
        // Any exception here, including a missing resource, falls through to reading from the file
        // path.
        try (InputStream resourceAsStream = ObjectLoader.class.getResourceAsStream(resourcepath)) {
            ObjectInputStream in = new ObjectInputStream(resourceAsStream);
            Object o = in.readObject();

            in.close();
            return o;
        } catch (Exception e) {
            // not available as a resource; fall back to the source tree below
        }

        // The path is relative to the working directory. For example, "/eta/x" opens "src//eta/x".
        try (FileInputStream file = new FileInputStream("src/" + resourcepath);
                ObjectInputStream in = new ObjectInputStream(file)) {
            return in.readObject();
        }
    }


    public static void saveObject(Object o, File file) throws IOException
    {
        // FileOutputStream truncates an existing file before the object is written.
        try (FileOutputStream outStream = new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(outStream)) {
            out.writeObject(o);
            out.flush();
        }
    }

    /**
     * Convenience overload that writes to the file named by the path string.
     */
    public static void saveObject(Object o, String s) throws IOException
    {
        ObjectLoader.saveObject(o, new File(s));
    }
}
