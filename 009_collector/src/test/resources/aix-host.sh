# AIX host stand-in for the test's SSH server: sourced by /bin/sh before each command, it replaces the AIX
# commands that the collector runs with functions printing AIX-shaped output (4 logical CPUs, of which mpstat
# lists 3; 4 GB of memory); pipes to awk, grep and wc run for real.

mpstat() {
    cat <<'OUT'

System configuration: lcpu=4 ent=0.50 mode=Uncapped

cpu  min  maj  mpc  int   cs  ics   rq  mig lpa sysc us sy wa id   pc  %ec  lcs
  0  120    0    0  310  250  110    1    0 100  900 30 10  5 55 0.20 40.0  210
  1   40    0    0  150  120   60    0    0 100  300 10  5  0 85 0.10 20.0  100
  2   10    0    0  100   80   40    0    0 100  120  2  3  0 95 0.05 10.0   60
ALL  170    0    0  560  450  210    1    0 100 1320 14  6  2 78 0.35 70.0  370
OUT
}

svmon() {
    cat <<'OUT'
               size       inuse        free         pin     virtual   mmode
memory      1048576      802345      246231      345678      600000     Ded
pg space     131072        3456

               work        pers        clnt       other
pin          280000           0           0       65678
in use       600000           0      202345
OUT
}

df() {
    cat <<'OUT'
Filesystem    1024-blocks      Used Available Capacity Mounted on
/dev/hd4          2097152   1048576   1048576      50% /
/dev/hd2          6291456   4194304   2097152      67% /usr
/proc                   -         -         -       -  /proc
OUT
}

iostat() {
    cat <<'OUT'

System configuration: lcpu=4 drives=2 ent=0.50 paths=2 vdisks=2

tty:      tin         tout    avg-cpu: % user % sys % idle % iowait physc % entc
          0.1         25.3               14.0   6.0   78.0     2.0   0.4  70.0

Disks:        % tm_act     Kbps      tps    Kb_read   Kb_wrtn
hdisk0           1.2      24.0       3.1    1234567    7654321
hdisk1           0.0      16.5       0.0       1024          0
OUT
}

ifconfig() {
    cat <<'OUT'
en0: flags=1e080863,480<UP,BROADCAST,NOTRAILERS,RUNNING,SIMPLEX,MULTICAST,GROUPRT,64BIT,CHECKSUM_OFFLOAD(ACTIVE),CHAIN>
        inet 10.0.0.5 netmask 0xffffff00 broadcast 10.0.0.255
         tcp_sendspace 262144 tcp_recvspace 262144 rfc1323 1
lo0: flags=e08084b,c0<UP,BROADCAST,LOOPBACK,RUNNING,SIMPLEX,MULTICAST,GROUPRT,64BIT,LARGESEND,CHAIN>
        inet 127.0.0.1 netmask 0xff000000 broadcast 127.255.255.255
        inet6 ::1%1/64
         tcp_sendspace 131072 tcp_recvspace 131072 rfc1323 1
OUT
}

uptime() {
    echo "  10:15AM   up 12 days,   3:45,  2 users,  load average: 1.05, 1.10, 1.12"
}

uname() {
    case "$1" in
        -n) echo aixhost01 ;;
        -v) echo 7 ;;
        *) echo AIX ;;
    esac
}

ps() {
    if [ "$1" = aux ]; then
        cat <<'OUT'
USER         PID %CPU %MEM   SZ  RSS    TTY STAT    STIME  TIME COMMAND
root           1  0.0  0.0  740  756      - A      Jan 01  0:05 /etc/init
root     3932426  0.0  0.0  512  520      - A      Jan 01  0:00 /usr/sbin/syslogd
root     4063390  0.0  0.0 1204 1220      - A      Jan 01  0:01 sendmail: accepting connections
OUT
    else
        cat <<'OUT'
     USER     PID    PPID     TID ST  CP PRI SC    WCHAN        F     TT BND COMMAND
     root       1       0       - A    0  60  1        -   200003      -   - /etc/init
        -       -       -     259 S    0  60  1        -    10400      -   - -
     root 3932426       1       - A    0  60  1        -   240001      -   - /usr/sbin/syslogd
        -       -       -  5243023 S    0  60  1 f1000a01    10400      -   - -
        -       -       -  5243025 S    0  60  1 f1000a02    10400      -   - -
OUT
    fi
}

lssrc() {
    table=' syslogd          ras              3932426      active
 sendmail         mail             4063390      active
 qdaemon          spooler                       inoperative'
    echo 'Subsystem         Group            PID          Status'
    if [ "$1" = -s ]; then
        echo "$table" | grep "^ $2 "
    else
        echo "$table"
    fi
}
