/*
 * Persists pairs of public and local host addresses in the host table and reads them back through
 * ActiveAndroid; read returns the first stored row, or null when no row is saved.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

@Table(name = "host")
public class Host extends Model implements Serializable {

    @Column(name = "public_host")
    @Expose
    public String public_host;

    @Column(name = "local_host")
    @Expose
    public String local_host;

    /**
     * A new Host object is added as an extra row and does not replace the one already stored.
     */
    public static void writeHost(Host host) {
        host.save();
    }

    public static List<Host> readAll(){
        return new Select().from(Host.class).execute();
    }

    public static Host read(){
        return new Select().from(Host.class).executeSingle();
    }


}
