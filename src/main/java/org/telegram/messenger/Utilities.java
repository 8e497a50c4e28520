package org.telegram.messenger;

public class Utilities {

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback0Return<ReturnType> {
        ReturnType run();
    }
}
