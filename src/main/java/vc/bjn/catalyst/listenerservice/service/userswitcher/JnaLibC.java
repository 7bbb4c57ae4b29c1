/*
 * Binds a set of C library calls through JNA direct mapping so that user and group records can be
 * looked up and the process's real and effective user and group ids can be changed. Each
 * constructor registers the class's native methods against a library. The nested struct classes
 * map the passwd and group records that those lookups return. Callers pass the Pointer from
 * getpwnam, getpwuid, getgrnam or getgrgid to readPasswd or readGroup to get Java objects.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class JnaLibC implements LibC {

    /**
     * Tries the versioned glibc name first and falls back to the plain "c" name; if both fail, the
     * thrown exception carries the first failure as its cause, not the second.
     */
    public JnaLibC() throws UserSwitcherException {
        try {
            Native.register("libc.so.6");
        } catch (UnsatisfiedLinkError e) {
            try {
                Native.register("c");
            } catch (UnsatisfiedLinkError e2) {
                throw new UserSwitcherException("Failed to load libc using JNA", e);
            }
        }
    }

    /**
     * Registers against exactly the named library, with no fallback name.
     */
    public JnaLibC(String libraryName) throws UserSwitcherException {
        try {
            Native.register(libraryName);
        } catch (UnsatisfiedLinkError e) {
            throw new UserSwitcherException("Failed to load libc using JNA", e);
        }
    }

    /**
     * These are declared native with no body; Native.register in the constructors binds each one
     * to the library symbol of the same name, so the method names must match the C functions
     * exactly.
     */
    @Override
    public native int setreuid(int ruid, int euid);

    @Override
    public native int setregid(int rgid, int egid);

    @Override
    public native Pointer getpwnam(String name);

    @Override
    public native Pointer getpwuid(int uid);

    @Override
    public native Pointer getgrgid(int gid);

    @Override
    public native Pointer getgrnam(String name);

    @Override
    public PasswdStruct readPasswd(Pointer pointer) {
        // read() copies the record's fields into the Java fields at once, which matters because
        // these lookups commonly return storage that a later call of the same family may
        // overwrite.
        PasswdStructImpl passwd = new PasswdStructImpl(pointer);
        passwd.read();
        return passwd;
    }

    @Override
    public GroupStruct readGroup(Pointer pointer) {
        GroupStructImpl group = new GroupStructImpl(pointer);
        group.read();
        return group;
    }

    public static class PasswdStructImpl extends Structure implements PasswdStruct {
        public String pw_name;          // user name
        public String pw_passwd;        // user password
        public int pw_uid;              // user id
        public int pw_gid;              // group id
        public String pw_gecos;         // real name
        public String pw_dir;           // home directory
        public String pw_shell;         // shell program

        /**
         * Private, so within this file only readPasswd builds these structs.
         */
        private PasswdStructImpl(Pointer p) {
            super(p);
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(
                    "pw_name",
                    "pw_passwd",
                    "pw_uid",
                    "pw_gid",
                    "pw_gecos",
                    "pw_dir",
                    "pw_shell");
        }

        @Override
        public int getUid() {
            return pw_uid;
        }

        @Override
        public int getGid() {
            return pw_gid;
        }

        @Override
        public String getName() {
            return pw_name;
        }
    }

    public static class GroupStructImpl extends Structure implements GroupStruct {

        public String gr_name;      // group name
        public String gr_passwd;    // group password
        public int gr_gid;          // group id
        /**
         * Kept as a raw Pointer; nothing here walks the member list, and only the gid and name are
         * exposed through GroupStruct.
         */
        public Pointer gr_mem;      // null-terminated array of pointers to group members

        public GroupStructImpl(Pointer p) {
            super(p);
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(
                    "gr_name",
                    "gr_passwd",
                    "gr_gid",
                    "gr_mem"
            );
        }

        @Override
        public int getGid() {
            return gr_gid;
        }

        @Override
        public String getName() {
            return gr_name;
        }
    }
}
