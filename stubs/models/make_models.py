#!/usr/bin/env python3
"""Stand-in for the trained offline detectors (circle.onnx, square.onnx).

A trained model cannot be had here, so this script writes two tiny ONNX graphs of the
shape the app's OnnxRunner expects: one float input "images" [1, 3, S, S] (RGB, 0..1,
NCHW) and one output "output0" [1, 5, N] laid out like a YOLO export, channel-major:
box centre x, centre y, width, height (input pixels), then the score.

The image is split into a grid of N = (S / K)^2 cells of K x K pixels; every cell is one
box. A cell's score comes from the input pixels: one strided Conv measures the luminance
of the cell's centre against the luminance of its rim (for "circle" the inscribed disc
against the four corners outside it, for "square" the inner square against the border
ring), and score = sigmoid(GAIN * |centre - rim| - BIAS). A flat cell (e.g. the grey
letterbox padding) scores sigmoid(-BIAS) < 0.05, below the app's MIN_MODEL_CONF.

Run with Debian's python3-onnx (python3 -c "import onnx"):
    /usr/bin/python3 stubs/models/make_models.py
It writes circle.onnx and square.onnx next to itself (file names as models/ModelStore
keeps them on the device: "<shape wire>.onnx").
"""
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

S = 320          # input side (pixels)
K = 16           # cell side (pixels)
G = S // K       # cells per row
N = G * G        # anchors
GAIN = 10.0
BIAS = 3.0
LUMA = np.array([0.299, 0.587, 0.114], dtype=np.float32)


def mask(shape: str) -> np.ndarray:
    """+1/n on the cell's centre part, -1/n on its rim, 0 elsewhere; sums to 0."""
    c = (K - 1) / 2.0
    j, i = np.meshgrid(np.arange(K), np.arange(K))
    di, dj = i - c, j - c
    if shape == "circle":
        d = np.sqrt(di * di + dj * dj)
        inner = d <= 0.42 * K
        outer = d > 0.5 * K
    else:
        d = np.maximum(np.abs(di), np.abs(dj))
        inner = d < 0.3 * K
        outer = d >= 0.4 * K
    m = np.zeros((K, K), dtype=np.float32)
    m[inner] = 1.0 / inner.sum()
    m[outer] = -1.0 / outer.sum()
    return m


def boxes() -> np.ndarray:
    """[1, 4, N]: centre x, centre y, w, h of every cell, row-major like the Conv output."""
    centres = (np.arange(G, dtype=np.float32) + 0.5) * K
    cy, cx = np.meshgrid(centres, centres, indexing="ij")
    out = np.stack([cx.ravel(), cy.ravel(), np.full(N, K, np.float32), np.full(N, K, np.float32)])
    return out.reshape(1, 4, N).astype(np.float32)


def build(shape: str) -> onnx.ModelProto:
    weight = (LUMA[:, None, None] * mask(shape)[None, :, :]).reshape(1, 3, K, K).astype(np.float32)
    inits = [
        numpy_helper.from_array(weight, "cell_weight"),
        numpy_helper.from_array(np.array([GAIN], np.float32), "gain"),
        numpy_helper.from_array(np.array([BIAS], np.float32), "bias"),
        numpy_helper.from_array(np.array([1, 1, N], np.int64), "score_shape"),
        numpy_helper.from_array(boxes(), "cell_boxes"),
    ]
    nodes = [
        helper.make_node("Conv", ["images", "cell_weight"], ["contrast"], kernel_shape=[K, K], strides=[K, K]),
        helper.make_node("Abs", ["contrast"], ["contrast_abs"]),
        helper.make_node("Mul", ["contrast_abs", "gain"], ["scaled"]),
        helper.make_node("Sub", ["scaled", "bias"], ["logit"]),
        helper.make_node("Sigmoid", ["logit"], ["score_grid"]),
        helper.make_node("Reshape", ["score_grid", "score_shape"], ["score"]),
        helper.make_node("Concat", ["cell_boxes", "score"], ["output0"], axis=1),
    ]
    graph = helper.make_graph(
        nodes,
        f"stackcount_{shape}_standin",
        [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, S, S])],
        [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, N])],
        inits,
    )
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="stackcount-stubs")
    model.ir_version = 7
    model.doc_string = f"Stand-in {shape} detector: grid of {K}px cells scored by centre/rim luminance contrast."
    onnx.checker.check_model(model, full_check=True)
    return model


def reference(shape: str, image: np.ndarray) -> np.ndarray:
    """The same computation in numpy, [1, 5, N], to check the graph against."""
    w = (LUMA[:, None, None] * mask(shape)[None, :, :])
    cells = image[0].reshape(3, G, K, G, K).transpose(1, 3, 0, 2, 4)  # G, G, 3, K, K
    contrast = (cells * w).sum(axis=(2, 3, 4)).ravel()
    score = 1.0 / (1.0 + np.exp(-(GAIN * np.abs(contrast) - BIAS)))
    return np.concatenate([boxes(), score.reshape(1, 1, N).astype(np.float32)], axis=1)


if __name__ == "__main__":
    here = os.path.dirname(os.path.abspath(__file__))
    for name in ("circle", "square"):
        path = os.path.join(here, f"{name}.onnx")
        onnx.save(build(name), path)
        print(path, os.path.getsize(path), "bytes")
