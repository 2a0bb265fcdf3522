#!/usr/bin/env python3
"""Stand-in for the scanner's ECU: the device at the other end of EcuClient's serial port.

It is not the device and holds none of its firmware: it plays the device on a pseudo-terminal so
that the library can be run and tested here. It opens a pty in raw mode, links /dev/ttyECU0 to
its slave (jSerialComm lists such a link; needs root), serves the master end and removes the link
when it exits. It answers the requests the client sends as the client's code expects them, keeps
the state those requests write, computes spectra from the request and that state, and sends one
debug text line per request, which it also prints. Python 3 standard library only.

    python3 stubs/ecu_device.py [--link /dev/ttyECU0] [--overflow N]

--overflow N: the N-th request after start gets a FIFO-overflow flow-control packet instead of
its reply, once.
"""
import argparse
import math
import os
import pty
import signal
import struct
import sys
import time
import tty

CRLF = b"\r\n"
SCANNER, SYSTEM, OTA, MEMORY = b"\x9e\xca", b"\x00\xb1", b"\x00\xd1", b"\x00\xc1"
STARTUP, LENGTH, FLOW = b"\xae\xf1", b"\xcd\xab", b"\x8b\x14"
KEEP_ALIVE, RESET = b"\x53\xa1", b"\x50\xa1"
STARTUP_MESSAGE = b"\x01"

OTA_START, OTA_STEP, OTA_END = 1788739123, -1883022669, -1628011681
CALIBRATION_MODE_FLAG = 1 << 21
POINTS = 257
CAPACITY = 1000
# The wavenumber axis: 3750 to 10000 in 256 steps, exact both as doubles and as the fixed point
# values x0 + i * step, read back as ((x >> 3) * 10000) / 2^30.
X0, X_STEP = 6 << 29, 10 << 21
FIXED = 1 << 26


def wavenumber(i):
    return (((X0 + i * X_STEP) >> 3) * 10000) / (1 << 30)


def align(length):
    return length if length <= 20 or length % 20 == 0 else (length // 20 + 1) * 20


def doubles(values):
    return struct.pack(f"<{len(values)}d", *values)


def counted_doubles(body):
    """The doubles after a request's 20-byte head, whose bytes 1-2 give their count."""
    (count,) = struct.unpack("<H", body[1:3])
    return list(struct.unpack(f"<{count}d", body[20:20 + 8 * count]))


class Settings:
    """The 8-byte settings block of a PSD request: 3-byte scan time, then five bytes."""

    def __init__(self, block):
        self.block = bytes(block[:8])
        self.scan_time = int.from_bytes(block[0:3], "little")
        self.common, self.gain, self.apodization, self.zero_padding, self.mode = block[3:8]


class Device:
    def __init__(self, fd, overflow):
        self.fd, self.overflow, self.buffer = fd, overflow, bytearray()
        self.requests = self.keep_alives = self.psd_runs = self.calibrations = 0
        self.scans = []
        self.gain, self.lamps, self.lamp_select = 100, 2, 1
        self.source = (0, 0, 0, 0, 0)
        self.ambient_raw = 22 * FIXED
        self.board_version, self.scanner_id, self.thermal_state = 1, 1000001, 0
        self.matrix, self.matrix_pending = [0.0] * (4 * POINTS), []
        self.coefficients = [0.0] * 18
        self.firmware = bytearray()
        self.calibration_mode = False
        self.battery = 87
        self.injected = {}

    # Serial line.
    def read(self, n):
        while len(self.buffer) < n:
            self.buffer += os.read(self.fd, 4096)
        data = bytes(self.buffer[:n])
        del self.buffer[:n]
        return data

    def send(self, data):
        while data:
            data = data[os.write(self.fd, data):]

    def debug(self, text):
        """To the host as debug text, and to this program's stdout."""
        self.send(f"ECU: {text}".encode() + CRLF)
        print(text, flush=True)

    def reply(self, service, op, payload=b"", size=None, status=0, flags=0):
        """A 20-byte header, then on status 0 the payload, zero padded as the client aligns it, in
        chunks of at most 20 bytes."""
        if status == 0 and not payload:
            payload = struct.pack("<i", op)
        header = struct.pack("<BHiq", status, len(payload) if size is None else size, op, flags)
        packets = [header.ljust(20, b"\0")]
        if status == 0:
            data = payload.ljust(align(len(payload)), b"\0")
            packets += [data[i:i + 20] for i in range(0, len(data), 20)]
        self.send(b"".join(service + packet + CRLF for packet in packets))

    def startup(self, why):
        self.calibration_mode = False
        self.send(STARTUP + STARTUP_MESSAGE + CRLF)
        self.debug(f"reset ({why}), startup sent")

    # Requests.
    def serve(self):
        sizes = {SYSTEM: lambda op: 1, OTA: lambda op: 4,
                 MEMORY: lambda op: {5: 3, 35: 9, 36: 5, 38: 5, 52: 5}.get(op, 1),
                 SCANNER: lambda op: {22: 12, 27: 3}.get(op, 9)}
        while True:
            service = self.read(2)
            if service == KEEP_ALIVE:
                self.keep_alive()
            elif service == RESET:
                self.startup("reset request")
            elif service == LENGTH:
                (length,) = struct.unpack("<H", self.read(2))
                self.send(LENGTH + struct.pack("<H", length) + CRLF)
                packet = self.read(length)
                self.request(packet[:2], packet[2:])
            elif service in sizes:
                first = self.read(1)
                self.request(service, first + self.read(sizes[service](first[0]) - 1))
            else:
                self.buffer[:0] = service[1:]
                self.debug(f"dropped unknown byte {service[0]:#04x}")

    def request(self, service, body):
        self.requests += 1
        if self.requests == self.overflow:
            self.send(FLOW + struct.pack("<H", 1) + CRLF)
            self.debug(f"request {self.requests} lost: FIFO overflow")
            return
        {SYSTEM: self.system, MEMORY: self.memory, SCANNER: self.scanner, OTA: self.ota}[service](body)

    def keep_alive(self):
        self.keep_alives += 1
        voltage = self.voltage()
        gauge = struct.pack("<i8H4x6HI4x4IBH", 130, 2, 0x0101, 0x4A31, 0x0203, 0x0102, 0x5A11, 3,
                            5, 1, 1, 42, 2950 + self.battery, voltage, 350 + 50 * self.lamps,
                            self.keep_alives * 5, 4, 9000, 9500, 8100, self.battery, 0)
        gauge = gauge[:-2] + struct.pack("<H", sum(gauge[:-2]) & 0xFFFF)
        self.reply(SYSTEM, 130, gauge, size=len(gauge))
        flags = CALIBRATION_MODE_FLAG if self.calibration_mode else 0
        self.reply(SYSTEM, 160, status=1 if flags else 0, flags=flags)
        self.debug(f"keep-alive {self.keep_alives}: battery {self.battery} %, safety flags {flags:#x}")

    def voltage(self):
        return 3000 + 12 * self.battery

    def system(self, body):
        op = body[0]
        if op == 0:
            current = -(150 + 50 * self.lamps)
            self.reply(SYSTEM, op, struct.pack("<iii", self.battery, self.voltage(), current))
            self.debug(f"battery info: {self.battery} %, {self.voltage()} mV, {current} mA")
        elif op == 128:
            self.reply(SYSTEM, op, struct.pack("<iq", op, self.scanner_id))
            self.debug(f"sensor id {self.scanner_id}")
        elif op == 129:
            temperature = self.ambient_raw / FIXED + 8.0 + 0.25 * self.psd_runs
            self.reply(SYSTEM, op, struct.pack("<iid", op, 0, temperature))
            self.debug(f"system temperature {temperature}")
        elif op == 131:
            result = 0 if self.battery >= 20 else 1
            self.reply(SYSTEM, op, struct.pack("<iii", op, result, self.voltage()))
            self.debug(f"battery self test: result {result}, {self.voltage()} mV")
        elif op == 133:
            self.startup("reset ECU request")
        elif op == 200:
            self.calibration_mode = True
            self.reply(SYSTEM, op)
            self.debug("calibration mode entered")
        else:
            self.reply(SYSTEM, op, status=1)
            self.debug(f"system op {op} unknown")

    def memory(self, body):
        op = body[0]
        if op == 0:
            self.reply(MEMORY, op, struct.pack("<iiI", 3, len(self.scans), CAPACITY - len(self.scans)))
            self.debug(f"memory stats: {len(self.scans)} used, {CAPACITY - len(self.scans)} free")
        elif op == 2:
            self.debug(f"memory cleared: {len(self.scans)} scans removed")
            self.scans = []
            self.reply(MEMORY, op)
        elif op == 5:
            (index,) = struct.unpack("<H", body[1:3])
            if 1 <= index <= len(self.scans):
                kind, settings, stamp, spectrum = self.scans[index - 1]
                payload = struct.pack("<iB", op, kind) + settings.block + struct.pack("<i", stamp)
                self.reply(MEMORY, op, payload + self.psd_payload(settings.common, spectrum))
                self.debug(f"scan {index} read: type {kind}, {len(spectrum)} points")
            else:
                self.reply(MEMORY, op, status=2)
                self.debug(f"scan {index} not held ({len(self.scans)} stored)")
        elif op in (35, 36, 38, 52):
            value = struct.unpack("<q" if op == 35 else "<i", body[1:])[0]
            name = {35: "scanner_id", 36: "ambient_raw", 38: "board_version", 52: "thermal_state"}[op]
            setattr(self, name, value)
            self.reply(MEMORY, op)
            self.debug(f"{name.replace('_', ' ')} saved: {value}")
        elif op == 37:
            self.reply(MEMORY, op, struct.pack("<iIi", op, self.ambient_raw & 0xFFFFFFFF, 0))
            self.debug(f"ambient temperature read: {self.ambient_raw / FIXED}")
        elif op == 39:
            self.reply(MEMORY, op, struct.pack("<ii", op, self.board_version))
            self.debug(f"mother board version read: {self.board_version}")
        elif op == 50:
            values = counted_doubles(body)
            self.matrix_pending += values
            self.reply(MEMORY, op, struct.pack("<iH", op, len(self.matrix_pending)))
            self.debug(f"thermal matrix step: {len(values)} values, {len(self.matrix_pending)} so far")
        elif op == 49:
            self.matrix, self.matrix_pending = self.matrix_pending, []
            self.reply(MEMORY, op)
            self.debug(f"thermal matrix stored: {len(self.matrix)} values")
        elif op == 51:
            payload = struct.pack("<iH", op, len(self.matrix)) + doubles(self.matrix)
            self.reply(MEMORY, op, payload)
            self.debug(f"thermal matrix read: {len(self.matrix)} values")
        elif op == 53:
            self.coefficients = counted_doubles(body)
            self.reply(MEMORY, op)
            self.debug(f"additional coefficients stored: {len(self.coefficients)}")
        elif op == 54:
            payload = struct.pack("<iH", op, len(self.coefficients)) + doubles(self.coefficients)
            self.reply(MEMORY, op, payload)
            self.debug(f"additional coefficients read: {len(self.coefficients)}")
        else:
            self.reply(MEMORY, op, status=1)
            self.debug(f"memory op {op} unknown")

    # Spectra.
    def spectrum(self, settings, scan_time=None):
        """Intensities on the wavenumber axis from the scan time, both gains and the lamps."""
        scan_time = settings.scan_time if scan_time is None else scan_time
        amplitude = scan_time / 1000 * (1 + settings.gain) * self.gain / 100 * self.lamps
        width = 1800 + 100 * settings.apodization
        return [amplitude * math.exp(-((wavenumber(i) - 7000) / width) ** 2)
                * (1 + 0.05 * math.sin(wavenumber(i) / 150)) for i in range(POINTS)]

    @staticmethod
    def psd_payload(common, spectrum):
        if common == 0:
            return doubles(spectrum) + doubles([wavenumber(i) for i in range(len(spectrum))])
        return doubles(spectrum) + struct.pack("<qq", X0, X_STEP)

    def calibration_reply(self, op, settings, spectrum):
        """The spectrum in the fixed-point layout, then the calibration count, the settings and two
        coefficients (x 2^26) taken from the spectrum: its peak and its centroid, in thousands."""
        self.calibrations += 1
        peak = wavenumber(max(range(len(spectrum)), key=spectrum.__getitem__))
        centroid = sum(wavenumber(i) * v for i, v in enumerate(spectrum)) / (sum(spectrum) or 1)
        payload = (self.psd_payload(1, spectrum) + struct.pack("<xIH", self.calibrations, len(spectrum))
                   + settings.block + struct.pack("<ii", round(peak / 1000 * FIXED),
                                                  round(centroid / 1000 * FIXED)))
        self.reply(SCANNER, op, payload)
        self.debug(f"calibration op {op}: {len(spectrum)} points, peak {peak}, centroid "
                   f"{centroid:.2f}, calibration {self.calibrations}")

    def scanner(self, body):
        op = body[0]
        if op == 22:
            self.lamps, self.lamp_select = body[1], body[2]
            self.source = (body[5], body[6], body[9], body[10], body[11])
            self.reply(SCANNER, op)
            self.debug(f"source settings: {self.lamps} lamps, select {self.lamp_select}, "
                       f"t1/dt/t2 {self.source}")
        elif op == 27:
            (self.gain,) = struct.unpack("<h", body[1:3])
            self.reply(SCANNER, op)
            self.debug(f"gain set to {self.gain}")
        elif op == 28:
            self.inject(body)
        elif op in (3, 4, 5, 14):
            settings = Settings(body[1:9])
            spectrum = self.spectrum(settings)
            self.psd_runs += 1
            self.reply(SCANNER, op, self.psd_payload(settings.common, spectrum), size=POINTS)
            self.debug(f"PSD op {op}: scan time {settings.scan_time}, gain {settings.gain}, "
                       f"peak {max(spectrum):.3f}")
            if op != 14:
                self.scans.append((op, settings, int(time.time()), spectrum))
                return
            parts = math.ceil(settings.scan_time / 700)
            for part in range(parts):
                time.sleep(0.05)
                part_time = min(700, settings.scan_time - 700 * part)
                self.reply(SCANNER, op, self.psd_payload(1, self.spectrum(settings, part_time)),
                           size=POINTS)
                self.debug(f"continuous PSD part {part + 1} of {parts}: scan time {part_time}")
        elif 6 <= op <= 12:
            settings = Settings(body[1:9])
            self.calibration_reply(op, settings, self.spectrum(settings))
        else:
            self.reply(SCANNER, op)
            self.debug(f"settings run op {op}: scan time {Settings(body[1:9]).scan_time}")

    def inject(self, body):
        settings = Settings(body[1:9])
        (temperature, length, packed) = struct.unpack("<dHB", body[9:20])
        kind, chunk = packed & 0x0F, packed >> 4
        points = struct.unpack(f"<{(len(body) - 20) // 8}d", body[20:])
        self.injected[chunk] = points
        received = sum(len(part) for part in self.injected.values())
        self.debug(f"injection part {chunk}: {len(points)} points at {temperature}, "
                   f"{received} of {length}")
        if received < length:
            self.reply(SCANNER, 28)
            return
        spectrum = [v for c in sorted(self.injected) for v in self.injected[c]]
        self.injected = {}
        self.calibration_reply(kind, settings, spectrum)

    def ota(self, body):
        (op,) = struct.unpack("<i", body[:4])
        if op == OTA_START:
            self.firmware = bytearray()
            self.reply(OTA, 0)
            self.debug("firmware update started")
        elif op == OTA_STEP:
            self.firmware += body[4:]
            self.reply(OTA, 1, struct.pack("<i", len(self.firmware)))
            self.debug(f"firmware block of {len(body) - 4} bytes, {len(self.firmware)} written")
        elif op == OTA_END:
            self.debug(f"firmware update done: {len(self.firmware)} bytes, "
                       f"sum {sum(self.firmware) & 0xFFFFFFFF}")
            self.startup("firmware update")
        else:
            self.debug(f"OTA op {op} unknown")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the scanner's ECU on a pty.")
    parser.add_argument("--link", default="/dev/ttyECU0")
    parser.add_argument("--overflow", type=int, default=0)
    args = parser.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *unused: sys.exit(0))
    try:
        print(f"ECU stand-in ready on {args.link} -> {os.ttyname(slave)}", flush=True)
        Device(master, args.overflow).serve()
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(args.link)


if __name__ == "__main__":
    main()
