// Stand-in for the host platform's algo job output.
package kd.bos.algo;

public interface Output {
}
