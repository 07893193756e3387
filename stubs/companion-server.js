// Stand-in for the Heimdall server's companion API, the routes that HealthSyncManager posts to.
// It keeps what arrives in memory and computes every answer from it.
// Start: node stubs/companion-server.js PORT API_KEY   (listens on 127.0.0.1:PORT)
'use strict';
const http = require('http');

const [port, apiKey] = process.argv.slice(2);
if (!port || !apiKey) {
  console.error('usage: node stubs/companion-server.js PORT API_KEY');
  process.exit(2);
}

const metrics = new Map(); // "type|timestamp" -> point
const workouts = new Map(); // start_time -> workout
const sleep = new Map(); // start_time -> session
const reports = [];

function tally(breakdown, type, field) {
  breakdown[type] = breakdown[type] || { inserted: 0, skipped: 0 };
  breakdown[type][field]++;
}

const routes = {
  '/api/companion/ping': () => ({ ok: true }),
  '/api/companion/metrics/sync': (body) => {
    const data = { inserted: 0, skipped: 0, breakdown: {} };
    for (const point of body.metrics || []) {
      const key = `${point.type}|${point.timestamp}`;
      const field = metrics.has(key) ? 'skipped' : 'inserted';
      metrics.set(key, point);
      data[field]++;
      tally(data.breakdown, point.type, field);
    }
    return data;
  },
  '/api/companion/workouts/sync': (body) => {
    const data = { inserted: 0, cleaned: 0, breakdown: {} };
    for (const workout of body.workouts || []) {
      if (workouts.has(workout.start_time)) data.cleaned++;
      workouts.set(workout.start_time, workout);
      data.inserted++;
      tally(data.breakdown, workout.type, 'inserted');
    }
    return data;
  },
  '/api/companion/sleep/sync': (body) => {
    const sessions = body.sessions || [];
    for (const session of sessions) sleep.set(session.start_time, session);
    return { inserted: sessions.length };
  },
  '/api/companion/sync-report': (body) => {
    reports.push(body.report);
    return { reports: reports.length };
  },
};

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const answer = (status, payload) => {
      res.writeHead(status, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(payload));
      console.log(`${req.method} ${req.url} ${status} ${JSON.stringify(payload)}`);
    };
    const route = req.method === 'POST' && routes[req.url];
    if (!route) return answer(404, { error: 'Not found' });
    let body;
    try {
      body = JSON.parse(raw);
    } catch (e) {
      return answer(400, { error: 'Invalid JSON' });
    }
    if (body.api_key !== apiKey) return answer(401, { error: 'Invalid API key' });
    answer(200, { data: route(body) });
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`companion API stand-in on http://127.0.0.1:${port}`));
