/*
 * Stand-in for the vendor program cpu_high_load, which this machine lacks: it keeps one CPU busy
 * until it is killed (CpuService ends it with killall on its path). The build compiles it to
 * stubs/vendor/bin/cpu_high_load.
 */
int main(void)
{
    volatile unsigned long counter = 0;

    for (;;) {
        counter++;
    }
    return 0;
}
