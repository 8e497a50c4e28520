package org.telegram.tgnet;

import java.util.ArrayList;

/** A list answer; Strings holds a list of texts. */
public class Vector<T extends TLObject> extends TLObject {
    public ArrayList<T> objects = new ArrayList<>();

    public static class Strings extends TLObject {
        public ArrayList<String> values = new ArrayList<>();
    }
}
