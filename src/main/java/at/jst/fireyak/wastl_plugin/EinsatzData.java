/*
 * Holds one incident record as fifteen string fields and six string lists, all null until set
 * through the full constructor or the setters. The adapter in Einsatz reads the fields directly
 * within the package and calls length, contains or replace on Alarmstufe, PLZ, Strasse, Ort,
 * Objekt, Bemerkung and EinsatzErzeugt. Those fields must therefore be non-null before a record is
 * shown. Lists are stored and returned by reference, so later changes to a passed or returned list
 * show up in the record.
 */
package at.jst.fireyak.wastl_plugin;

import java.util.ArrayList;

public class EinsatzData {

    /**
     * Package-private so the adapter in Einsatz can read them without going through the getters.
     */
    String EinsatID=null,
           Status=null,
           Alarmstufe=null,
           Meldebild=null,
           Nummer1=null,
           PLZ=null,
           Strasse=null,
           Ort=null,
           Abschnitt=null,
           Objekt=null,
           Bemerkung=null,
           EinsatzErzeugt=null,
           Melder=null,
           MelderTelefon=null,
           EinsatzNummer=null;
    /**
     * Six separate lists; nothing in this class checks that they have matching lengths or are
     * non-null.
     */
    ArrayList<String>  DispoName=null,
                       DispoEigenalarmiert=null,
            DispoTime=null,
            DispoAlarmTime=null,
                       DispoAusTime=null,
                       DispoEinTime=null;

    /**
     * Leaves every field null, so the setters must fill the fields that Einsatz dereferences
     * before the record reaches the adapter.
     */
    public EinsatzData() {

    }
    /**
     * Assigns strictly by position. The sixteenth to twenty-first arguments go to DispoName,
     * DispoEigenalarmiert, DispoTime, DispoAlarmTime, DispoAusTime and DispoEinTime in that order,
     * whatever the parameter names suggest. For example, the argument named disponame_alarm ends
     * up in DispoAlarmTime.
     */
    public EinsatzData(String E_ID,String status,String alarmstuffe,String meldebild,String Nummer_1,String plz,String Stasse,String Ort,String abschnitt,
                       String objetk,String bemerkung,String einsatz_erzeugt,String melder,String melder_tel,String einsatz_nummer,
                       ArrayList<String>  disponame,ArrayList<String>  disponame_eigen,ArrayList<String>  dispotime,ArrayList<String>  disponame_alarm
    ,ArrayList<String>  disponame_aus,ArrayList<String>  disponame_ein) {
        this.EinsatID=E_ID;
        this.Status=status;
        this.Alarmstufe=alarmstuffe;
        this.Meldebild=meldebild;
        this.Nummer1=Nummer_1;
        this.PLZ=plz;
        this.Strasse=Stasse;
        this.Ort=Ort;
        this.Abschnitt=abschnitt;
        this.Objekt=objetk;
        this.Bemerkung=bemerkung;
        this.EinsatzErzeugt=einsatz_erzeugt;
        this.Melder=melder;
        this.MelderTelefon=melder_tel;
        this.EinsatzNummer=einsatz_nummer;
        this.DispoName=disponame;
        this.DispoEigenalarmiert=disponame_eigen;
        this.DispoTime=dispotime;
        this.DispoAlarmTime=disponame_alarm;
        this.DispoAusTime=disponame_aus;
        this.DispoEinTime=disponame_ein;

    }
    /**
     * Each setter overwrites one field without any null or empty check.
     */
    public void setEinsatzId(String id)   {
         this.EinsatID=id;}
    public void setStatus(String status)   {
        this.Status=status;}
    public void setAlarmstufe(String alarmstufe) { this.Alarmstufe=alarmstufe; }
    public void setMeldebild(String meldebild) { this.Meldebild=meldebild; }
    public void setNummer1(String nummer1) { this.Nummer1=nummer1; }
    public void setPLZ(String plz) { this.PLZ=plz; }
    public void setStrasse(String strasse) { this.Strasse=strasse; }
    public void setOrt(String ort) { this.Ort=ort; }
    public void setAbschnitt(String abschnitt) { this.Abschnitt=abschnitt; }
    public void setObjekt(String objekt) { this.Objekt=objekt; }
    public void setBemerkung(String bemerkung) { this.Bemerkung=bemerkung; }
    public void setEinsatzErzeugt(String einsatzErzeugt) { this.EinsatzErzeugt=einsatzErzeugt; }
    public void setMelder(String melder) { this.Melder=melder; }
    public void setMelderTelefon(String melderTelefon) { this.MelderTelefon=melderTelefon; }
    public void setEinsatzNummer(String einsatzNummer) { this.EinsatzNummer=einsatzNummer; }
    public void setDispoName(ArrayList<String>  dispoName) { this.DispoName=dispoName; }
    public void setDispoEigenalarmiert(ArrayList<String>  dispoEigenalarmiert) { this.DispoEigenalarmiert=dispoEigenalarmiert; }
    public void setDispoTime(ArrayList<String>  dispoTime) { this.DispoTime=dispoTime; }
    /**
     * Stores into DispoAlarmTime despite the parameter name.
     */
    public void setDispoAlarmTime(ArrayList<String>  dispoAlarmName) { this.DispoAlarmTime=dispoAlarmName; }
    public void setDispoAusTime(ArrayList<String>  dispoAusTime) { this.DispoAusTime=dispoAusTime; }
    public void setDispoEinTime(ArrayList<String>  dispoEinTime) { this.DispoEinTime=dispoEinTime; }



    /**
     * Getters return the stored values unchanged, including null for fields never set.
     */
    public String getEinsatID() { return EinsatID; }
    public String getStatus() { return Status; }
    public String getAlarmstufe() { return Alarmstufe; }
    public String getMeldebild() { return Meldebild; }
    public String getNummer1() { return Nummer1; }
    public String getPLZ() { return PLZ; }
    public String getStrasse() { return Strasse; }
    public String getOrt() { return Ort; }
    public String getAbschnitt() { return Abschnitt; }
    public String getObjekt() { return Objekt; }
    public String getBemerkung() { return Bemerkung; }
    public String getEinsatzErzeugt() { return EinsatzErzeugt; }
    public String getMelder() { return Melder; }
    public String getMelderTelefon() { return MelderTelefon; }
    public String getEinsatzNummer() { return EinsatzNummer; }
    public ArrayList<String>  getDispoName() { return DispoName; }
    public ArrayList<String>  getDispoEigenalarmiert() { return DispoEigenalarmiert; }
    public ArrayList<String>  getDispoAlarmTime() { return DispoAlarmTime; }
    public ArrayList<String>  getDispoAusTime() { return DispoAusTime; }
    public ArrayList<String>  getDispoEinTime() { return DispoEinTime; }
    public ArrayList<String>  getDispoTime() { return DispoTime; }

}
