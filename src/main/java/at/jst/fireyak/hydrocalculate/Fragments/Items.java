/*
 * Pairs a row title with its text for the details list adapter.
 */
package at.jst.fireyak.hydrocalculate.Fragments;

class Items {
    String data1;
    String data2;

    public Items(String data1, String data2)  {
        this.data1 = data1;
        this.data2 = data2;
    }
}
