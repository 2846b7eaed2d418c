package DrabeRel.Utils;

public class Misc {

    /** Told the outcome of a background job, e.g. a Tricerasoft song request. */
    public static interface Informable {

        public void messageChanged(Msg msg);
    }
}
