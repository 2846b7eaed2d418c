/*
 * Holds one string and returns it unchanged from toString.
 */
package DrabeRel.Filelist;

class ColorName {

    String cname;

    public ColorName(String cname) {
        this.cname = cname;
    }

    public String toString() {
        return cname;
    }
}
