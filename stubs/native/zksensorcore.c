/* Stand-in for the sensor's core library, which the real driver needs and this one does not:
 * an empty library, so that SlkIDCapV0 can load it. */
