// STAND-IN for the app's own server, which is not part of this project. It cannot transcribe or
// write real advice: it finds the turns of a recording from its pauses, tells voices apart by
// pitch, and builds every answer from what it receives (no canned replies).
// Start: node stubs/server.js PORT [KEY]   (with KEY, every call needs "Authorization: Bearer KEY")
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 8080), key = process.argv[3] || '';
const jobs = new Map();

function reply(res, code, body) {
  const text = JSON.stringify(body);
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

// The samples of a 16 kHz mono 16-bit PCM WAV file, or an error text.
function samples(buf) {
  if (buf.length < 12 || buf.toString('ascii', 0, 4) !== 'RIFF' || buf.toString('ascii', 8, 12) !== 'WAVE') return '不是 WAV 录音';
  let fmt = null;
  for (let at = 12; at + 8 <= buf.length;) {
    const name = buf.toString('ascii', at, at + 4), size = buf.readUInt32LE(at + 4), body = at + 8;
    if (name === 'fmt ') fmt = { format: buf.readUInt16LE(body), channels: buf.readUInt16LE(body + 2), rate: buf.readUInt32LE(body + 4), bits: buf.readUInt16LE(body + 14) };
    if (name === 'data') {
      if (!fmt || fmt.format !== 1 || fmt.channels !== 1 || fmt.rate !== 16000 || fmt.bits !== 16) return '需要 16 kHz 单声道 16 位录音';
      const end = Math.min(buf.length, body + size) & ~1, out = new Float32Array((end - body) / 2);
      for (let i = 0; i < out.length; i++) out[i] = buf.readInt16LE(body + i * 2) / 32768;
      return out;
    }
    at = body + size + (size & 1);
  }
  return '录音没有数据';
}

// Pitch of a 40 ms window by autocorrelation, 70 to 400 Hz; 0 when unvoiced.
function pitch(pcm, start) {
  let best = 0, lag = 0, energy = 0;
  for (let i = 0; i < 640; i++) energy += pcm[start + i] * pcm[start + i];
  for (let l = 40; l <= 228; l++) {
    let sum = 0;
    for (let i = 0; i < 640 - l; i++) sum += pcm[start + i] * pcm[start + i + l];
    if (sum > best) { best = sum; lag = l; }
  }
  return energy > 0 && best / energy > 0.4 ? 16000 / lag : 0;
}

function median(values) { const s = [...values].sort((a, b) => a - b); return s.length ? s[s.length >> 1] : 0; }

// Turns from the pauses (20 ms frames 20 dB below the loudest; gaps under 0.5 s stay in a turn),
// speakers from pitch (a turn within 35 % of a voice's pitch is that voice).
function transcribe(id, pcm) {
  const frames = [];
  for (let at = 0; at + 320 <= pcm.length; at += 320) {
    let sum = 0;
    for (let i = 0; i < 320; i++) sum += pcm[at + i] * pcm[at + i];
    frames.push(Math.sqrt(sum / 320));
  }
  const floor = Math.max(0.003, Math.max(0, ...frames) * 0.1), turns = [];
  let open = -1, last = -1;
  frames.forEach((level, f) => {
    if (level < floor) return;
    if (open >= 0 && f - last > 25) { turns.push([open, last + 1]); open = -1; }
    if (open < 0) open = f;
    last = f;
  });
  if (open >= 0) turns.push([open, last + 1]);
  const voices = [], segments = [];
  for (const [a, b] of turns) {
    if (b - a < 10) continue;
    const pitches = [];
    for (let f = a; f + 2 <= b; f += 2) { const p = pitch(pcm, f * 320); if (p) pitches.push(p); }
    const hz = median(pitches);
    let voice = hz ? voices.find(v => Math.abs(Math.log(hz / v.hz)) < Math.log(1.35)) : null;
    if (hz && !voice) { voice = { hz, label: String(voices.length + 1) }; voices.push(voice); }
    const start = a * 20, end = b * 20;
    segments.push({ start, end, speaker: voice ? voice.label : 'unknown',
      text: `（无法转写）约 ${((end - start) / 1000).toFixed(1)} 秒的发言，音高约 ${Math.round(hz)} Hz` });
  }
  return { segments, ...advice(id, segments) };
}

function advice(id, segments) {
  if (!segments.length) return { analysis: '## 发言概况\n\n录音中没有找到清楚的发言。', analysisState: 'ready', evidence: [] };
  const talk = new Map();
  let longest = 0;
  segments.forEach((s, i) => {
    const t = talk.get(s.speaker) || { ms: 0, turns: 0 };
    t.ms += s.end - s.start; t.turns++; talk.set(s.speaker, t);
    if (s.end - s.start > segments[longest].end - segments[longest].start) longest = i;
  });
  const total = segments.reduce((sum, s) => sum + s.end - s.start, 0), name = s => s === 'unknown' ? '未确定人物' : `说话人 ${s}`;
  const lines = ['## 发言概况', ''];
  for (const [speaker, t] of talk) lines.push(`- ${name(speaker)}：${(t.ms / 1000).toFixed(1)} 秒，${t.turns} 次发言，占 ${Math.round(t.ms * 100 / total)}%`);
  const top = [...talk].sort((a, b) => b[1].ms - a[1].ms)[0], ref = `${id}:s${longest}`, s = segments[longest];
  lines.push('', '## 建议', '', `最长的一次发言来自${name(s.speaker)}，约 ${((s.end - s.start) / 1000).toFixed(1)} 秒（${ref}）。`);
  lines.push(talk.size > 1 && top[1].ms * 2 > total * 1.2
    ? `${name(top[0])}说得最多，可以多留些停顿，请其他家人也说说自己的想法。`
    : talk.size > 1 ? '各人发言比较均衡，可以继续保持轮流说话。' : '这段录音只听到一个人的声音，可以邀请家人一起聊聊。');
  return { analysis: lines.join('\n'), analysisState: 'ready', analysisError: '', evidence: [ref] };
}

// Words: runs of letters or digits, and each pair of neighbouring Chinese characters.
function words(text) {
  const out = new Set((String(text).toLowerCase().match(/[a-z0-9]+/g) || []));
  const han = String(text).match(/\p{Script=Han}+/gu) || [];
  for (const run of han) for (let i = 0; i + 1 < run.length; i++) out.add(run.slice(i, i + 2));
  return out;
}

function review(body) {
  const evidence = [], lines = [];
  if (Array.isArray(body.history) && body.history.length) lines.push(`（接着之前的 ${body.history.length} 条问答）`, '');
  if (body.mode === 'combine') {
    const summaries = Array.isArray(body.summaries) ? body.summaries : [];
    lines.push(`## 汇总 ${summaries.length} 份摘要：${body.question || ''}`);
    summaries.forEach((s, i) => {
      lines.push('', `### 第 ${i + 1} 份`, '', String(s.analysis || '').replace(/^#+\s*/gm, ''));
      for (const ref of s.evidence || []) if (!evidence.includes(ref)) evidence.push(ref);
    });
  } else {
    const asked = words(body.question), documents = Array.isArray(body.documents) ? body.documents : [];
    lines.push(`## ${body.mode === 'extract' ? '摘录' : '回答'}：${body.question || ''}`);
    for (const doc of documents) {
      const speakers = Object.values(doc.speakers || {});
      lines.push('', `### ${doc.title || '对话'}${doc.date ? `（${doc.date}）` : ''}`, '', `说话人：${speakers.join('、') || '无'}`, '');
      const hits = (doc.segments || []).filter(s => [...words(s.text)].some(w => asked.has(w)));
      for (const s of hits) {
        lines.push(`- ${(doc.speakers || {})[s.speaker] || s.speaker}：${s.text}（${s.ref}）`);
        evidence.push(s.ref);
      }
      if (!hits.length) lines.push(`共 ${(doc.segments || []).length} 段发言，没有与问题用词相同的片段。`);
    }
  }
  return { verdict: 'manual', analysis: lines.join('\n'), evidence };
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    try {
      if (key && req.headers.authorization !== `Bearer ${key}`) return reply(res, 401, { error: '访问密钥不正确' });
      const url = new URL(req.url, 'http://localhost'), job = url.pathname.match(/^\/v1\/jobs\/([^/]+)$/);
      if (req.method === 'GET' && url.pathname === '/v1/health') return reply(res, 200, { review_version: 2, analysis: true });
      if (job && req.method === 'PUT') {
        const pcm = samples(Buffer.concat(chunks));
        if (typeof pcm === 'string') return reply(res, 400, { error: pcm });
        jobs.set(job[1], transcribe(decodeURIComponent(job[1]), pcm));
        return reply(res, 200, { status: 'processing' });
      }
      if (job && req.method === 'GET') {
        const done = jobs.get(job[1]);
        return done ? reply(res, 200, { status: 'done', error: '', ...done }) : reply(res, 404, { error: '服务器上没有这段录音' });
      }
      if (req.method === 'POST' && url.pathname === '/v1/review') return reply(res, 200, review(JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}')));
      reply(res, 404, { error: '没有这个接口' });
    } catch (error) {
      reply(res, 400, { error: `请求无法处理：${error.message}` });
    }
  });
}).listen(port, () => console.log(`stand-in server on port ${port}${key ? ' (key required)' : ''}`));
