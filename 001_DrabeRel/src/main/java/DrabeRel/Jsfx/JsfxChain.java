/*
 * Contract for an effect chain: set the sample rate and channel count, load a script file, then
 * process interleaved float frames, adjust sliders, reset or close.
 */
package DrabeRel.Jsfx;

import java.nio.file.Path;

public interface JsfxChain extends AutoCloseable {

    void setSampleRate(double sampleRate, int channels);

    void load(Path jsfxFile) throws JsfxException;

    void process(float[] interleavedStereo, int frameCount);

    void setSlider(int index, double value);

    void reset() throws JsfxException;

    @Override
    void close();
}
