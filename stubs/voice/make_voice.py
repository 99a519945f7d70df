#!/usr/bin/python3
# Stand-in voice: no trained voice model is served by the registries here. This writes a small ONNX
# graph with a Piper voice's inputs (input, input_lengths, scales, sid) and output, and its
# .onnx.json. Its audio is a tone per phoneme id: each id lasts ceil(256 * length_scale) samples,
# its pitch follows the id, the speaker and noise_w, its level follows noise_scale.
# Run with Debian's python3-onnx: /usr/bin/python3 make_voice.py
import json
import math
from onnx import TensorProto, checker, helper, save

NAME = "stub-voice.onnx"
SAMPLE_RATE = 22050
SAMPLES_PER_ID = 256.0

# Piper's special symbols, the space and punctuation, letters, then the IPA that espeak-ng gives.
symbols = ["_", "^", "$", " "] + list("!'(),-.:;?") + [chr(c) for c in range(ord("a"), ord("z") + 1)]
symbols += list("æçðøŋœɐɑɒɔɕɖɘəɚɛɜɞɟɡɣɤɥɦɨɪɫɬɭɯɰɲɳɴɸɹɻɽɾʁʂʃʈʉʊʋʌʍʎʏʐʑʒʔʕʝˈˌːˑ˞βθχᵻ") + ["\u0303", "\u0329", "\u032f", "\u0361"]
phoneme_id_map = {s: [i] for i, s in enumerate(symbols)}

def const(name, value, kind=TensorProto.FLOAT, dims=()):
    return helper.make_node("Constant", [], [name], value=helper.make_tensor(name + "_v", kind, dims, [value] if not dims else value))

nodes = [
    const("zero", 0, TensorProto.INT64), const("one", 1, TensorProto.INT64),
    const("axis0", [0], TensorProto.INT64, (1,)), const("axes01", [0, 1], TensorProto.INT64, (2,)),
    const("i0", 0, TensorProto.INT64), const("i1", 1, TensorProto.INT64), const("i2", 2, TensorProto.INT64),
    const("per_id", SAMPLES_PER_ID), const("rate", float(SAMPLE_RATE)), const("two_pi", 2 * math.pi),
    const("base_hz", 110.0), const("hz_per_id", 12.0), const("hz_per_sid", 60.0), const("hz_per_w", 20.0),
    const("base_amp", 0.2), const("amp_per_noise", 0.3),
    helper.make_node("Gather", ["scales", "i0"], ["noise_scale"]),
    helper.make_node("Gather", ["scales", "i1"], ["length_scale"]),
    helper.make_node("Gather", ["scales", "i2"], ["noise_w"]),
    # samples per id and the total length
    helper.make_node("Mul", ["length_scale", "per_id"], ["n_f"]),
    helper.make_node("Ceil", ["n_f"], ["n_c"]),
    helper.make_node("Cast", ["n_c"], ["n_raw"], to=TensorProto.INT64),
    helper.make_node("Max", ["n_raw", "one"], ["n"]),
    helper.make_node("Squeeze", ["input_lengths", "axis0"], ["length"]),
    helper.make_node("Mul", ["length", "n"], ["total"]),
    helper.make_node("Range", ["zero", "total", "one"], ["t"]),
    # the id that each sample belongs to
    helper.make_node("Div", ["t", "n"], ["pos"]),
    helper.make_node("Squeeze", ["input", "axis0"], ["ids"]),
    helper.make_node("Gather", ["ids", "pos"], ["id_t"]),
    helper.make_node("Cast", ["id_t"], ["id_f"], to=TensorProto.FLOAT),
    helper.make_node("Squeeze", ["sid", "axis0"], ["sid_s"]),
    helper.make_node("Cast", ["sid_s"], ["sid_f"], to=TensorProto.FLOAT),
    # pitch = base + id * hz_per_id + sid * hz_per_sid + noise_w * hz_per_w
    helper.make_node("Mul", ["id_f", "hz_per_id"], ["hz_id"]),
    helper.make_node("Mul", ["sid_f", "hz_per_sid"], ["hz_sid"]),
    helper.make_node("Mul", ["noise_w", "hz_per_w"], ["hz_w"]),
    helper.make_node("Add", ["hz_id", "base_hz"], ["hz_a"]),
    helper.make_node("Add", ["hz_a", "hz_sid"], ["hz_b"]),
    helper.make_node("Add", ["hz_b", "hz_w"], ["hz"]),
    helper.make_node("Cast", ["t"], ["t_f"], to=TensorProto.FLOAT),
    helper.make_node("Div", ["t_f", "rate"], ["seconds"]),
    helper.make_node("Mul", ["seconds", "hz"], ["cycles"]),
    helper.make_node("Mul", ["cycles", "two_pi"], ["phase"]),
    helper.make_node("Sin", ["phase"], ["wave"]),
    helper.make_node("Mul", ["noise_scale", "amp_per_noise"], ["amp_n"]),
    helper.make_node("Add", ["amp_n", "base_amp"], ["amp"]),
    helper.make_node("Mul", ["wave", "amp"], ["audio"]),
    helper.make_node("Unsqueeze", ["audio", "axes01"], ["output"]),
]

graph = helper.make_graph(
    nodes, "stub_voice",
    [helper.make_tensor_value_info("input", TensorProto.INT64, [1, "phonemes"]),
     helper.make_tensor_value_info("input_lengths", TensorProto.INT64, [1]),
     helper.make_tensor_value_info("scales", TensorProto.FLOAT, [3]),
     helper.make_tensor_value_info("sid", TensorProto.INT64, [1])],
    [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1, "samples"])],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_voice.py")
model.ir_version = 7
checker.check_model(model)
save(model, NAME)

meta = {
    "audio": {"sample_rate": SAMPLE_RATE},
    "espeak": {"voice": "en-us"},
    "inference": {"noise_scale": 0.667, "length_scale": 1.0, "noise_w": 0.8},
    "phoneme_type": "espeak",
    "num_symbols": len(symbols),
    "num_speakers": 2,
    "speaker_id_map": {"low": 0, "high": 1},
    "phoneme_id_map": phoneme_id_map,
}
with open(NAME + ".json", "w", encoding="utf-8") as f:
    json.dump(meta, f, ensure_ascii=False, indent=1)
