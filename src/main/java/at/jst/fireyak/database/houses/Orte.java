/*
 * Holds one row of t_orte; MyDatabase.getOrte fills id, name and plz from columns 0, 1 and 2
 * through the setters and returns the list sorted by name.
 */
package at.jst.fireyak.database.houses;

public class Orte {
    // fields (table t_orte)
    int id;
    String name;
    String plz;

    public Orte(){

    }

    // constructor
    public Orte(String name, String plz){
        // Leaves id at 0 until setId is called.
        this.name = name;
        this.plz = plz;
    }

    // toString()
    @Override
    public String toString() {
        return "Ord [id= " + id + ", Ortsname= " + name + ", PLZ= " + plz + "]";
    }

    // set methods
    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPLZ(String PLZ) {this.plz=PLZ;}

    // get methods
    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public String getPLZ() {return this.plz;}
}
