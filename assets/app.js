// The page's side of the native bridges (window.LuckyDay, window.LuckyDaySupport).
'use strict';
const $ = (id) => document.getElementById(id);
const uuid = () => crypto.randomUUID();
const PNG = 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNg+M/wHwAEBgIApD5fRAAAAABJRU5ErkJggg==';

if (location.hash === '#patchnotes') $('patchnotes').hidden = false;
if (location.hash === '#update') $('update').scrollIntoView();

$('alert').onclick = () => { alert('Good luck today!'); $('dialog').textContent = 'alert closed'; };
$('confirm').onclick = () => { $('dialog').textContent = 'confirm: ' + confirm('Feeling lucky?'); };
$('prompt').onclick = () => { $('dialog').textContent = 'prompt: ' + prompt('Your lucky number?', '7'); };

$('file').onchange = () => { const f = $('file').files[0]; $('picked').textContent = f ? f.name + ' (' + f.size + ' bytes)' : ''; };
window.onPickRefused = (code) => { $('picked').textContent = 'refused: ' + code; };

$('json').onclick = () => LuckyDay.exportDocument(uuid(), $('name').value, 'application/json', JSON.stringify({ luckyDay: new Date().toISOString() }));
$('png').onclick = () => LuckyDay.exportDocument(uuid(), $('name').value, 'image/png', PNG);
window.onExport = (id, result) => { $('exported').textContent = result; };

const reportBody = () => $('body').value + '\n\n' + LuckyDaySupport.getMetadata(true);
const report = () => JSON.stringify({ requestId: 'r' + Date.now().toString(36), recipient: 'report@support-desk.example',
  subject: 'LuckyDayApp support report', body: reportBody() });
$('copy').onclick = () => { $('report').textContent = LuckyDaySupport.copyReport(reportBody()) ? 'copied' : 'not copied'; };
$('mail').onclick = () => {
  const sent = JSON.parse(LuckyDaySupport.openEmail(report())), id = sent.requestId;
  const poll = () => { const s = JSON.parse(LuckyDaySupport.emailStatus(id)).status; $('report').textContent = s; if (s === 'opening') setTimeout(poll, 300); };
  if (sent.status === 'opening' || sent.status === 'busy') poll(); else $('report').textContent = sent.status;
};

window.onUpdateStatus = (s) => { $('status').textContent = JSON.stringify(s, null, 1); $('auto').checked = s.autoCheck === 'granted'; };
for (const a of ['check', 'download', 'verify', 'cancel']) $(a).onclick = () => LuckyDay.updateAction(a);
$('install').onclick = () => LuckyDay.updateInstall();
$('auto').onchange = () => LuckyDay.updateAction($('auto').checked ? 'autoCheckOn' : 'autoCheckOff');
window.onUpdateStatus(JSON.parse(LuckyDay.updateStatus()));
